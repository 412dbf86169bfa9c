/* Stand-in for the framework's UploadFileDescriptor: what an upload stored. */
package com.quabelix.ui.core;

public class UploadFileDescriptor {
    private final String perspectiveId;
    private final String fileName;

    public UploadFileDescriptor(String perspectiveId, String fileName) {
        this.perspectiveId = perspectiveId;
        this.fileName = fileName;
    }

    public String getPerspectiveId() {
        return perspectiveId;
    }

    public String getFileName() {
        return fileName;
    }
}
