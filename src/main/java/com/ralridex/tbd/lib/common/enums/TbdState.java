/*
 * Tracks whether the component is Idle, Discovering or Busy.
 */
package com.ralridex.tbd.lib.common.enums;

public enum TbdState {
    Idle,
    Discovering,
    Busy
}
