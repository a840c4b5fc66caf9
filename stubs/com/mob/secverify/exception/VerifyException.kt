// Stand-in for MobTech SecVerify's error type (not served).
package com.mob.secverify.exception

class VerifyException(val code: Int, message: String) : Exception(message) {
    override fun toString() = "VerifyException(code=$code, message=$message)"
}
