/*
 * Carries the raw HI and HT reply strings that HeadInfo's constructor parses.
 */
package com.alvira.starviewer;

class HeadInfoResponses {
	HeadInfoResponses (String Hi, String Ht) {
		hiResponse = Hi;
		htResponse = Ht;
	}

	String vhResponse;
	String hiResponse;
	String htResponse;
}
