// Stand-in for the short-drama SDK: the extra-info type of content callbacks (the stand-in passes none).
package com.bytedance.sdk.djx.model;

public class DJXOthers {
}
