/*
 * Keeps one process-wide User record in memory and syncs it with the UserDataHandler store.
 * initState must run first: it opens the store, loads or creates the user, applies any debug
 * override and closes again. Until then getUser returns null and saveState fails on the null
 * handler.
 */
package com.drasano.emojipopxmashk;

import android.content.Context;

import com.drasano.emojipopxmashk.db.User;
import com.drasano.emojipopxmashk.db.UserDataHandler;

import java.util.Random;

public class UserState {

	private static UserState sharedState = null;

    private UserDataHandler uHandler;
	private User user;

	/**
	 * Synchronized so concurrent first calls create one instance.
	 */
	public static synchronized UserState sharedState() {
	  if (sharedState == null) {
	    sharedState = new UserState();
	  }
	  return sharedState;
	}

	private UserState(){
	}

	public void initState(Context context) {
		uHandler = new UserDataHandler(context);

		uHandler.open();

    	user = uHandler.findUser();

        if (user == null) {
        	user = new User();

        	user.setSolved(0L);
        	user.setLv(1L);
        	user.setStarCount(Config.INITIAL_REVEAL_COUNT);
        	user.setDeleteCount(Config.INITIAL_REMOVE_COUNT);
        	user.setSkipCount(Config.INITIAL_SKIP_COUNT);
        	user.setSound(1L);
        	
        	Random r = new Random();
        	// nextInt(10) gives a value from 0 to 9.
        	user.setKeyHash(r.nextInt(10));
        	user.setFbAward(0L);
        	user.setPaidUser(0L);
			
        	uHandler.createUser(user);
        }

        // debug state
        User debugUser = DebugState.sharedState().getDebugUser();
        // When DebugState supplies a user, its progress and three counters overwrite the loaded
        // ones and are written back; sound, keyHash, fbAward and paidUser keep their stored
        // values.
        if (debugUser != null) {
        	user.setSolved(debugUser.getSolved());
        	user.setLv(debugUser.getLv());
        	user.setStarCount(debugUser.getStarCount());
        	user.setDeleteCount(debugUser.getDeleteCount());
        	user.setSkipCount(debugUser.getSkipCount());

			uHandler.updateUser(user);
        }

        uHandler.close();
    }

	public void saveState() {
    	uHandler.open();

    	User existingUser = uHandler.findUser();

        // With no stored row the in-memory user is inserted; otherwise its nine fields are copied
        // onto the row as loaded, and that row is updated.
        if (existingUser == null) {
        	uHandler.createUser(user);
        } else {
			existingUser.setSolved(user.getSolved());
			existingUser.setLv(user.getLv());
			existingUser.setStarCount(user.getStarCount());
			existingUser.setDeleteCount(user.getDeleteCount());
			existingUser.setSkipCount(user.getSkipCount());
			existingUser.setSound(user.getSound());
			existingUser.setKeyHash(user.getKeyHash());
			existingUser.setFbAward(user.getFbAward());
			existingUser.setPaidUser(user.getPaidUser());

			uHandler.updateUser(existingUser);
        }

        uHandler.close();
	}

	/**
	 * Returns the live object; edits reach storage only on the next saveState.
	 */
	public User getUser() {
		return user;
	}

}
