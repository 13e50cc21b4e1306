/** Stand-in for the push SDK's TagAliasCallback: the answer to setAliasAndTags. */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	/** code 0: the alias and tags are set; otherwise one of JPushInterface's ERROR_ codes. */
	void gotResult(int code, String alias, Set<String> tags);
}
