/*
 * Callback interface receiving audio frames as TRROAudioFrame objects.
 */
package com.tencent.trro;

import com.tencent.trro.api.TrroCloudDef;

public interface AudioFrameListener {
    public void onAudioFrame(TrroCloudDef.TRROAudioFrame audioFrame);

}
