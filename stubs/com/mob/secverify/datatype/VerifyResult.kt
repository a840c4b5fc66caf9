// Stand-in for MobTech SecVerify's verify result (not served).
package com.mob.secverify.datatype

class VerifyResult(val token: String, val opToken: String, val operator: String)
