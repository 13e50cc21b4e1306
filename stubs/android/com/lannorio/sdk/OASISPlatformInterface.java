/** Stand-in for the platform SDK's OASISPlatformInterface: the callbacks the game hands to the SDK. */
package com.lannorio.sdk;

import com.lannorio.sdk.base.entity.FBPageInfo;
import com.lannorio.sdk.base.entity.UserInfo;

public interface OASISPlatformInterface {
	void connectCallbak(String message, int resultCode, String token);

	void fbFriendsListCallback(int actionCode, int friendsCount, FBPageInfo paging);

	void fbRequestCallback(int requestAction, int requestCount, String requestIdListStr);

	/** The SDK asks the game for the extra value of an order; the game answers through oasisCallback. */
	void getExtendValue(String order, String productId, String userId, String userName, OasisCallback oasisCallback);

	/** resultCode -1 paid, 2 cancelled, 0/1/11 failed. */
	void paymentCallback(String message, int resultCode, String errorData);

	/** A login (operation "1") or account switch (any other operation) finished; null when cancelled. */
	void reloadGame(UserInfo userInfo);
}
