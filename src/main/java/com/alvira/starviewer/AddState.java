/*
 * Declares a package-private enum with three constants, noAdd, replaceAdd and normalAdd, and no
 * behaviour of its own.
 */
package com.alvira.starviewer;

enum AddState {
    noAdd,
    replaceAdd,
    normalAdd
}
