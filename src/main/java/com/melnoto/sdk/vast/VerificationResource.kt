package com.melnoto.sdk.vast

import java.io.Serializable

/**
 * One <Verification> of the VAST AdVerifications: the vendor, its script and its parameters.
 */
class VerificationResource(val vendorKey: String?, val scriptUrl: String?, val parameters: String?) : Serializable
