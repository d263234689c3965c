// Stand-in for the legacy AdMob SDK's Ad, which no registry serves.
package com.google.ads;

public interface Ad {
}
