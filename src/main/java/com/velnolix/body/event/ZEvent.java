package com.velnolix.body.event;

/**
 * One event for ZEventCenter: its type (a ZEventMgr name) and what it carries, either one or two
 * objects (arg, arg1) or an array (args).
 */
public class ZEvent {
	public String type;
	public Object arg;
	public Object arg1;
	public Object[] args;

	public ZEvent(String type) {
		this.type = type;
	}

	public ZEvent(String type, Object arg) {
		this(type);
		this.arg = arg;
	}

	public ZEvent(String type, Object arg, Object arg1) {
		this(type, arg);
		this.arg1 = arg1;
	}

	public ZEvent(String type, Object[] args) {
		this(type);
		this.args = args;
	}
}
