/*
 * Single-method callback interface that delivers a nullable String code to implementers.
 */
package com.mobie.lib_qr.iface

interface OnScancodeListener {
    /**
     * Implementations must handle a null code.
     */
    fun onBackCode(code: String?)
}
