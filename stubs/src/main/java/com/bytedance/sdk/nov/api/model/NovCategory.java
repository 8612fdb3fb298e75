// Stand-in for the short-story SDK: a node of the story category tree.
package com.bytedance.sdk.nov.api.model;

import java.util.List;

public class NovCategory {
    public int id;
    public String name;
    public List<NovCategory> children;
}
