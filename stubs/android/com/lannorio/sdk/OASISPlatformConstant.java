/** Stand-in for the platform SDK's OASISPlatformConstant: the languages the SDK screens can use. */
package com.lannorio.sdk;

public class OASISPlatformConstant {

	public enum Language {
		EN, DE, EL, ES, FR, IT, KO, NL, PL, PT, RU, SV, TR, VI, TH, JA, ZH_TW, ZH, AR
	}
}
