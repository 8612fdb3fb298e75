// Stand-in for the Sigmob (WindMill) ad SDK's native ad data: only the type SigMobCustomAd uses.
package com.windmill.sdk.natives

interface WMNativeAdData
