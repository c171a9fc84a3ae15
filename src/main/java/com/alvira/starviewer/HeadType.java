/*
 * Head kinds that HeadInfo assigns from the HI and HT reply codes.
 */
package com.alvira.starviewer;

enum HeadType {
	headUnsupported,
	headNone,
	headTH,
	headThermoBT,
	headPD,
	headPE,
	headNJ,
	headPyroCP,
	headRP,
	headTypeCount,
}
