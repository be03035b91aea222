/*
 * Gives the request2 code shorter names for the request model types; a typealias creates no new
 * type, so values pass freely between the two names.
 */
package com.melnoto.sdk.request2

import com.melnoto.sdk.internal.datamodel.requestmodels.RTBAdFormat
import com.melnoto.sdk.internal.datamodel.requestmodels.RTBAppPaidStatus
import com.melnoto.sdk.internal.datamodel.requestmodels.RTBLimitAdTrackingStatus
import com.melnoto.sdk.internal.datamodel.requestmodels.RTBSubjectToCoppa

typealias AdFormat = RTBAdFormat
typealias AdTrackingState = RTBLimitAdTrackingStatus
typealias PaidState = RTBAppPaidStatus
typealias CoppaState = RTBSubjectToCoppa
