/*
 * Abstract renderer that a Scene drives: the scene calls render with the elapsed time and destruct
 * on teardown, type holds one of the pipeline codes, and subclasses supply the drawing and an info
 * string.
 */
package com.dorrenix.minifc.gameengine;

public abstract class RenderPipeline {
    public static final int PIPELINE_OMNIG = 0;
    public static final int PIPELINE_M3G = 1;
    public static final int PIPELINE_OPENGL = 2;
    public static final int PIPELINE_DIRECT3D = 3;

    public static final int PIPELINE_USERDEFINED_NATIVE = 100;
    public static final int PIPELINE_USERDEFINED = -100;

    public boolean cycleParity;

    public int type;

    public RenderPipeline(int renderPipelineType) {
        type = renderPipelineType;
        cycleParity = false;
    }

    public void destruct() {
    }

    public abstract void render(float timeElapsed);

    public abstract String getInfo();
}
