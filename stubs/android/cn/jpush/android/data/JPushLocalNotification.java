/** Stand-in for the push SDK's JPushLocalNotification: one local notification to show at a given time. */
package cn.jpush.android.data;

import java.util.Date;

public class JPushLocalNotification {

	private long builderId;
	private String content;
	private String title;
	private long notificationId;
	private long broadcastTime;

	public void setBuilderId(long builderId) {
		this.builderId = builderId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	/** Wall-clock time in milliseconds when the notification is shown. */
	public long getBroadcastTime() {
		return broadcastTime;
	}

	public void setBroadcastTime(long broadcastTime) {
		this.broadcastTime = broadcastTime;
	}

	public void setBroadcastTime(Date date) {
		this.broadcastTime = date.getTime();
	}
}
