// Stand-in for the short-drama SDK: the error type of content callbacks (the stand-in's calls don't fail).
package com.bytedance.sdk.djx.model;

public class DJXError {
}
