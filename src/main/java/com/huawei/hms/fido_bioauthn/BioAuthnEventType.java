/*
 * The kinds of event that the library reports.
 */
package com.huawei.hms.fido_bioauthn;

public enum BioAuthnEventType {
    FACE,
    FINGER_PRINT,
    SYS_INTEGRITY
}
