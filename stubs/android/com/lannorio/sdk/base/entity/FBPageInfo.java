/** Stand-in for the platform SDK's FBPageInfo: paging of a friends list (never filled here). */
package com.lannorio.sdk.base.entity;

public class FBPageInfo {
}
