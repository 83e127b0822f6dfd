/*
 * Holds decoder experiment switches, set through Builder and read through getters; the two
 * annotated fields map to snake_case JSON names for Gson.
 */
package com.tencent.trro.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ExperimentOptions {
  @SerializedName("enable_software_decoder")
  @Expose
  boolean enableSoftwareDecoder;
  @SerializedName("print_decode_time")
  @Expose
  boolean printDecodeTime;
  boolean enableNativeDecoder;

  public boolean isEnableSoftwareDecoder() {
    return this.enableSoftwareDecoder;
  }

  public boolean isPrintDecodeTime() {
    return this.printDecodeTime;
  }

  public boolean isEnableNativeDecoder() {
    return this.enableNativeDecoder;
  }

  public static class Builder {
    final ExperimentOptions mOptions;

    /**
     * enableNativeDecoder is not set here and keeps Java's default false.
     */
    public Builder() {
      this.mOptions = new ExperimentOptions();
      this.mOptions.enableSoftwareDecoder = false;
      this.mOptions.printDecodeTime = false;
    }

    public ExperimentOptions.Builder enableSoftwareDecoder(boolean enableSoftwareDecoder) {
      this.mOptions.enableSoftwareDecoder = enableSoftwareDecoder;
      return this;
    }

    public ExperimentOptions.Builder enableNativeDecoder(boolean enableNativeDecoder) {
      this.mOptions.enableNativeDecoder = enableNativeDecoder;
      return this;
    }

    public ExperimentOptions.Builder printDecodeTime(boolean printDecodeTime) {
      this.mOptions.printDecodeTime = printDecodeTime;
      return this;
    }

    /**
     * Returns the builder's own instance, not a copy, so later builder calls change an object
     * already built.
     */
    public ExperimentOptions build() {
      return this.mOptions;
    }
  }
}
