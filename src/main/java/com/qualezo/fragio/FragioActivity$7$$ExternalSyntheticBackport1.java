/*
 * Declares an empty final class with no members, so nothing in it runs.
 */
package com.qualezo.fragio;

public final class FragioActivity$7$$ExternalSyntheticBackport1 {
}
