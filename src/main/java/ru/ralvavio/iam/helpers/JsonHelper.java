/*
 * Copies values between objects by reflection, matching public fields, inherited ones included, by
 * name, in three variants: copy all, copy only non-null values, or skip named fields. A source
 * field with no same-named public field on the destination is skipped silently, and a per-field
 * failure is logged before the loop moves on.
 */
package ru.ralvavio.iam.helpers;

import java.lang.reflect.Field;
import java.util.Collection;

public class JsonHelper {
	
	public static <T,V> void copyFields(T sourceObject, V destObject) {
		
		Field[] srcFields = sourceObject.getClass().getFields();
		Class<?> destClass = destObject.getClass();
		for (Field srcField : srcFields) {
			try {
				Field destField = destClass.getField(srcField.getName());
				try {
					// A type mismatch between the two fields raises IllegalArgumentException and
					// an unwritable field such as a final one raises IllegalAccessException; both
					// are only logged.
					destField.set(destObject, srcField.get(sourceObject));
				} catch (IllegalArgumentException e) {						
					e.printStackTrace();
					LogHelper.w("-TAG-", "error on field [" + srcField.getName() + "]\n" + e);
				} catch (IllegalAccessException e) {						
					e.printStackTrace();
					LogHelper.w("-TAG-", "error on field [" + srcField.getName() + "]\n" + e);
				}
			} catch (NoSuchFieldException e) {
				//there is no field on dest obj
			}
		}
	}
	
	public static <T,V> void copyFields(T sourceObject, V destObject, boolean onlyNotNull) {
		
		Field[] srcFields = sourceObject.getClass().getFields();
		Class<?> destClass = destObject.getClass();
		for (Field srcField : srcFields) {
			try {
				Field destField = destClass.getField(srcField.getName());
				try {
					Object fieldVal = srcField.get(sourceObject);
					// With onlyNotNull set, null source values leave the destination's current
					// value in place, so a partial object can be merged over a full one.
					if (!onlyNotNull || fieldVal != null) { 
						destField.set(destObject, fieldVal);
					}
				} catch (IllegalArgumentException e) {						
					LogHelper.w("-TAG-", "error on field [" + srcField.getName() + "]\n" + e);
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					LogHelper.w("-TAG-", "error on field [" + srcField.getName() + "]\n" + e);
				}
			} catch (NoSuchFieldException e) {
				//there is no field on dest obj
			}
		}
	}

    public static <T,V> void copyFields(T sourceObject, V destObject, Collection<String> exceptFields) {

        Field[] srcFields = sourceObject.getClass().getFields();
        Class<?> destClass = destObject.getClass();
        for (Field srcField : srcFields) {
            // Exclusion is by exact field name and is checked before the destination lookup.
            if (exceptFields.contains(srcField.getName()))
                continue;
            try {
                Field destField = destClass.getField(srcField.getName());
                try {
                    destField.set(destObject, srcField.get(sourceObject));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    LogHelper.w("-TAG-", "error on field [" + srcField.getName() + "]\n" + e);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    LogHelper.w("-TAG-", "error on field [" + srcField.getName() + "]\n" + e);
                }
            } catch (NoSuchFieldException e) {
                //there is no field on dest obj
            }
        }
    }

}
