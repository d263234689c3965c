// Stand-in for the Facebook Android SDK 3.x GraphUser, which no registry serves.
package com.facebook.model;

public interface GraphUser {
}
