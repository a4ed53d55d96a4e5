/*
 * Declares an empty final class that has no members.
 */
package com.pelvemex.sunsettimer;

public final class DafYomi$$ExternalSyntheticBackport0 {
}
