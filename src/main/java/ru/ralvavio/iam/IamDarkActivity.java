/*
 * Same base screen, with the dark variant of the theme selected.
 */
package ru.ralvavio.iam;

public class IamDarkActivity extends IamActivity {

	@Override
	protected boolean hasDarkTheme() {
		return true;
	}
}
