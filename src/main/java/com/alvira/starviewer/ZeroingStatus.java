/*
 * Progress or outcome of a zeroing run, from not started to completed, failed or aborted.
 */
package com.alvira.starviewer;

enum  ZeroingStatus {failed, inProgress, notStarted, aborted, completed}
