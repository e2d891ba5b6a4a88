// Stand-in for the Facebook SDK's GraphUser: a user as the Graph "me" request returns it.
package com.facebook.model;

public interface GraphUser {
	String getId();
}
