/*
 * Mutable holder for one profiler event parsed from client XML. FormcenterProfilerServlet reads
 * its type, description and time to drive start, stop and step calls.
 */
package com.quabelix.formcenter.profiler;

final class ProfilerEvents {

    private String description;
    /**
     * Matched case-insensitively against START, STOP or STEP by the servlet.
     */
    private String type;
    private int block;
    private long time;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public int getBlock() {
        return block;
    }

    public long getTime() {
        return time;
    }

}
