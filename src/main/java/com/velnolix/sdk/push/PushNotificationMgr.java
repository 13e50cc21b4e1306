/*
 * Schedules and cancels JPush local notifications in response to ZEventCenter events, and forwards
 * the init, stop, resume and alias/tag calls to JPushInterface. The constructor registers one
 * ZEventDispatch per event, and each dispatch unpacks event.arg or event.args into the matching
 * public method. Init stores the Context that every later JPushInterface call uses, so it has to
 * run before the others. timerPushData maps a caller-chosen string id to the notification ids
 * scheduled under it, and ClosePush uses that list to remove them. A looping id that is already
 * present is skipped, while a countdown id replaces its earlier notifications.
 */
package com.velnolix.sdk.push;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.data.JPushLocalNotification;

import com.velnolix.body.event.ZEvent;
import com.velnolix.body.event.ZEventCenter;
import com.velnolix.body.event.ZEventDispatch;
import com.velnolix.body.event.ZEventMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushNotificationMgr{
	
	/**
	 * An entry is stored even when its list is empty, for example a looping id whose times have
	 * all passed; that id is then skipped until it is closed.
	 */
	private Map<String,List<Integer>> timerPushData = new HashMap<String,List<Integer>>();
	/**
	 * This is null until Init runs, and every JPushInterface call receives it.
	 */
	private Context mContext = null;
	
	public PushNotificationMgr(){
		System.out.println("=============PushNotificationMgr");
		
		// Listeners are registered when the object is built. OnDestroy removes every one of them,
		// including its own destroy listener.
		ZEventCenter.addStateListener(ZEventMgr.PushNotification_Init, init_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.PushNotification_OpenPush, openPush_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.PushNotification_ClosePush, closePush_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.PushNotification_StopPush, stopPush_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.PushNotification_ResumePush, ResumePush_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.PushNotification_SetAliasAndTags, SetAliasAndTags_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.Override_onDestroy, OnDestroy_ZEvent);
	}
	
	public void OnDestroy() {
		ZEventCenter.removeStateListener(ZEventMgr.PushNotification_Init, init_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.PushNotification_OpenPush, openPush_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.PushNotification_ClosePush, closePush_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.PushNotification_StopPush, stopPush_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.PushNotification_ResumePush, ResumePush_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.PushNotification_SetAliasAndTags, SetAliasAndTags_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.Override_onDestroy, OnDestroy_ZEvent);
	}
	
	private ZEventDispatch init_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent event) {
			// event.arg must be a Context, or the cast throws.
			Init((Context)event.arg);
		}
	};
	private ZEventDispatch openPush_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent event) {
			System.out.println("=============openPush_ZEvent");
			// The args are read in this order: id, pushid, delay seconds, title, content, ticker,
			// isClose, isLoop and timers; indexes 1, 6 and 7 must parse as ints and index 2 as a
			// float.
			OpenPushNotification(event.args[0].toString(),Integer.parseInt(event.args[1].toString()),Float.parseFloat(event.args[2].toString()),event.args[3].toString(),event.args[4].toString(),event.args[5].toString(),Integer.parseInt(event.args[6].toString()),Integer.parseInt(event.args[7].toString()),event.args[8].toString());
		}
	};
	private ZEventDispatch closePush_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent event) {
			// The args are read in this order: id, isClose and isLoop.
			ClosePushNotification(event.args[0].toString(),Integer.parseInt(event.args[1].toString()),Integer.parseInt(event.args[2].toString()));
		}
	};
	private ZEventDispatch stopPush_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent event) {
			StopPush();
		}
	};
	private ZEventDispatch ResumePush_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent event) {
			ResumePush();
		}
	};
	private ZEventDispatch SetAliasAndTags_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent event) {
			// event.arg is the alias and event.arg1 is a comma-separated tag list.
			SetAliasAndTags(event.arg.toString(),event.arg1.toString());
		}
	};
	private ZEventDispatch OnDestroy_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent event) {
			OnDestroy();
		}
	};
	
	public void Init(Context _Context){
		mContext = _Context;
		RequiredInit();
	}
	
	public void RequiredInit(){
		System.out.println("================start=====RequiredInit");
		JPushInterface.setDebugMode(true); 	// 设置开启日志,发布时请关闭日志
		
		JPushInterface.init(mContext);     	// 初始化 JPush
		JPushInterface.getRegistrationID(mContext);
		System.out.println("===============end======RequiredInit============" + JPushInterface.getRegistrationID(mContext));
	}
	
	public void OpenPushNotification(String _id,int _pushid,float _delay_seconds,String _title,String _content,String _ticker,int isClose,int isLoop,String timers){
		
		System.out.println("===========OpenPushNotification===" + isLoop + "======" + isClose+"=====" + _id);
		
		// When isClose is 1, every notification under _id is removed and nothing new is scheduled.
		if (isClose == 1){
			ClosePush(_id);
			return;
		}
		
		List<Integer> nlist = new ArrayList<Integer>();
		
		if(isLoop == 1){//设定时间循环
			// A looping id that is already scheduled returns at once, so new times take effect
			// only after the id is closed.
			if(this.timerPushData.containsKey(_id)) return;
			
			long nowTimes = System.currentTimeMillis();
		    Date Currentdate = new Date(nowTimes);
		    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// timers looks like "08:30:00,20:00:00"; each entry needs three colon-separated parts,
			// or items[1] or items[2] throws.
			String[] _timers = timers.split(",");
			if (_timers != null && _timers.length > 0){
				// The loop covers 14 days starting with today (i = 0), crossed with each timer. At
				// 10:00, today's 08:00 entry is skipped, so at most 14 × timer count notifications
				// are added.
				for(int i = 0 ; i < 14 ; i++){
					for(int j = 0 ; j < _timers.length ; j++){
						String[] items = _timers[j].split(":");
						
						// For example, pushid 5, day i = 2 and timer j = 1 give 500000 + 3000 + 1 =
						// 503001. The 14 days stay below 100000, clear of pushid 6's ids.
						int _curid = (_pushid * 100000) + ((i + 1) * 1000) + j;
						int _hour = Integer.parseInt(FormatStr(items[0].trim()));
						int _minute = Integer.parseInt(FormatStr(items[1].trim()));
						int _second = Integer.parseInt(FormatStr(items[2].trim()));
						
						Calendar now = Calendar.getInstance();
						now.setTime(Currentdate);
						// The current moment is moved forward by i days, then its hour, minute and
						// second are replaced with the timer's, in local time.
						now.add(Calendar.DAY_OF_MONTH,i);
						Date curDate = now.getTime(); 
						curDate.setHours(_hour);
						curDate.setMinutes(_minute);
						curDate.setSeconds(_second);
						
						// Only times strictly later than now are scheduled and recorded.
						if(nowTimes < curDate.getTime()){
							System.out.println("===========addLocalNotification===" + formatter.format(curDate) + "_____" + _curid);
							
							JPushLocalNotification _JPushLocalNotification = new JPushLocalNotification();
							_JPushLocalNotification.setBuilderId(0) ; // 设置通知样式，ID 从 0 开始
							_JPushLocalNotification.setContent(_content) ; // 设置通知内容
							_JPushLocalNotification.setTitle(_title) ; // 设置通知标题
							_JPushLocalNotification.setNotificationId(_curid) ;    // 设置通知 ID，默认为 0
							_JPushLocalNotification.setBroadcastTime(curDate);
							JPushInterface.addLocalNotification(mContext, _JPushLocalNotification) ; // 添加到 Android 系统
							
							nlist.add(_curid);
						}
					}
				}
			}
		}else{//倒计时方式
			// A countdown first removes whatever was scheduled under the same id, so repeated
			// calls reschedule rather than stack.
			ClosePush(_id);
			
			JPushLocalNotification _JPushLocalNotification = new JPushLocalNotification();
			_JPushLocalNotification.setBuilderId(0) ; // 设置通知样式，ID 从 0 开始
			_JPushLocalNotification.setContent(_content) ; // 设置通知内容
			_JPushLocalNotification.setTitle(_title) ; // 设置通知标题
			_JPushLocalNotification.setNotificationId(_pushid) ;    // 设置通知 ID，默认为 0
			// The delay is truncated to whole seconds before it is scaled, so 2.7 gives 2000 ms.
			_JPushLocalNotification.setBroadcastTime(System.currentTimeMillis() + ((int)_delay_seconds * 1000)) ;   // 设置延迟或定时推送通知的时间，time 是 long 型的，单位是毫秒。这是一个 UNIX 时间戳
			System.out.println("===========addLocalNotification===" + _delay_seconds);
			JPushInterface.addLocalNotification(mContext, _JPushLocalNotification) ; // 添加到 Android 系统
			// The countdown uses _pushid itself as its notification id, and it is recorded so
			// ClosePush can remove it.
			nlist.add(_pushid);
		}
		
		// put replaces any existing list; on the looping path the key was absent here.
		this.timerPushData.put(_id, nlist);
	}
	
	
	public void ClosePushNotification(String _id,int isClose,int isLoop){
		
		System.out.println("===========ClosePushNotification===" + _id);
		
		// Nothing happens unless isClose is 1.
		if (isClose == 1){
			ClosePush(_id);
			return;
		}
	}
	
	/**
	 * The strings "00" to "09" become one digit and any other string is returned unchanged; the
	 * result is passed to Integer.parseInt.
	 */
	private String FormatStr(String _value){
		String result = _value;
		if (result == "00" || result.equals("00")) result = "0";
		else if (result == "01" || result.equals("01")) result = "1";
		else if (result == "02" || result.equals("02")) result = "2";
		else if (result == "03" || result.equals("03")) result = "3";
		else if (result == "04" || result.equals("04")) result = "4";
		else if (result == "05" || result.equals("05")) result = "5";
		else if (result == "06" || result.equals("06")) result = "6";
		else if (result == "07" || result.equals("07")) result = "7";
		else if (result == "08" || result.equals("08")) result = "8";
		else if (result == "09" || result.equals("09")) result = "9";
		return result;
	}
	
	private void ClosePush(String _id){
		// An unknown id does nothing. Removing the entry lets a looping id be scheduled again.
		if (this.timerPushData.containsKey(_id)){
			List<Integer> _ids = this.timerPushData.get(_id);
			for(int i = 0 ; i < _ids.size() ; i++){
				JPushInterface.removeLocalNotification(mContext, _ids.get(i));
			}
			this.timerPushData.remove(_id);
		}
	}
	
	public void StopPush(){
		JPushInterface.stopPush(mContext);
	}
	
	public void ResumePush(){
		JPushInterface.resumePush(mContext);
	}
	
	public void SetAliasAndTags(String _id,String _channel){
		final Set<String> tags = new HashSet<String>();
		// Tags are split on commas, and duplicates collapse in the set; "a,,b" yields "a", "" and
		// "b".
		String[] chs = _channel.split(",");
		for(int i = 0 ; i < chs.length ; i++){
			tags.add(chs[i]);
		}
		JPushInterface.setAliasAndTags(mContext, _id, tags, mAliasCallback);
	}
	
	private final TagAliasCallback mAliasCallback = new TagAliasCallback(){
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            // The result is only logged, with 0 treated as success and any other code as failure.
            switch (code) {
	            case 0:
	                System.out.println("******** alias" + "********" +  alias + "    标签设置成功");
	                break;
	            default:
	            	System.out.println("******** alias" + "********" +  alias + "    标签设置失败" + "  code："  +  code);
	                break;
            }
        }
    };
}
