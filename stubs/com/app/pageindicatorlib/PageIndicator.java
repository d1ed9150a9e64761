package com.app.pageindicatorlib;

/**
 * Stand-in for the page indicator library's type. TutorialActivity only declares a field of it
 * and never sets or calls it, so the type has no members.
 */
public interface PageIndicator {
}
