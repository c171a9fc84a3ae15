/*
 * Lists the status values shared across the package, from ok to alertHot.
 */
package com.alvira.starviewer;

enum Status { ok, overrange, wayOverrange, missing, energyReset, energyWaiting, energySumming, energyTimeout, energyPeakOver, energyOver, temperature, battery, alertHot }
