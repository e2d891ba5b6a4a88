/*
 * Mutable holder for one user's level, solved count, other counters and flags, each stored as a
 * long, with a plain getter and setter for every field and no validation or derived values.
 */
package com.drasano.emojipopxmashk.db;

/**
 * A new instance has every field at 0, since no constructor or initializer sets them.
 */
public class User  {
	private long id;
	private long lv;
	private long solved;
	private long skipCount;
	private long starCount;
	private long deleteCount;
	private long sound;
	private long keyHash;
	private long fbAward;
	private long paidUser;
	
	public long getPaidUser() {
		return paidUser;
	}
	public void setPaidUser(long paidUser) {
		this.paidUser = paidUser;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getSolved() {
		return solved;
	}
	public void setSolved(long solved) {
		this.solved = solved;
	}
	public long getLv() {
		return lv;
	}
	public void setLv(long lv) {
		this.lv = lv;
	}
	public long getSkipCount() {
		return skipCount;
	}
	public void setSkipCount(long skipCount) {
		this.skipCount = skipCount;
	}
	public long getStarCount() {
		return starCount;
	}
	public void setStarCount(long starCount) {
		this.starCount = starCount;
	}
	public long getDeleteCount() {
		return deleteCount;
	}
	public void setDeleteCount(long deleteCount) {
		this.deleteCount = deleteCount;
	}
	public long getSound() {
		return sound;
	}
	public void setSound(long sound) {
		this.sound = sound;
	}
	public long getKeyHash() {
		return keyHash;
	}
	public void setKeyHash(long keyHash) {
		this.keyHash = keyHash;
	}
	public long getFbAward() {
		return fbAward;
	}
	public void setFbAward(long fbAward) {
		this.fbAward = fbAward;
	}
}
