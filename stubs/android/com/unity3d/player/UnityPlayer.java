/** Stand-in for the Unity engine's UnityPlayer: the view the engine draws into, and the bridge that sends messages to scene objects. */
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public UnityPlayer(Context context) {
		super(context);
	}

	/**
	 * Sends a message to a method of a scene object. There is no engine here, so the message is
	 * printed as one line "UnitySendMessage obj method msg" on System.out for the host to read.
	 */
	public static void UnitySendMessage(String obj, String method, String msg) {
		synchronized (System.out) {
			System.out.println("UnitySendMessage " + obj + " " + method + " " + msg);
			System.out.flush();
		}
	}
}
