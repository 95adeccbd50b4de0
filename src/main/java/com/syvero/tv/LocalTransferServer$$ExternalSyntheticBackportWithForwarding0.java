/*
 * Declares an empty public class with no fields or methods.
 */
package com.syvero.tv;

public final class LocalTransferServer$$ExternalSyntheticBackportWithForwarding0 {
}
