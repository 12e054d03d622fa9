/*
 * Holds one piece of recognized text and carries it across Android process boundaries by writing
 * it to a Parcel and reading it back, alongside a set of integer constants for recognition failure
 * kinds. Instances come from the static factory or from CREATOR when a Parcel is unpacked.
 */
package com.belviren.client.asr.service;

import android.os.Parcel;
import android.os.Parcelable;

public class VLRecognitionResult implements Parcelable
{
    /**
     * Speech timeout.
     */
    public static final int SPEECH_TIMEOUT = 6;

    /**
     * Audio error.
     */
    public static final int AUDIO_ERROR = 3;

    /**
     * Network error.
     */
    public static final int NETWORK_ERROR = 2;

    /**
     * Timeout communicating with the network.
     */
    public static final int NETWORK_TIMEOUT = 1;

    /**
     * Speech recognition service is busy.
     */
    public static final int SERVICE_BUSY = 8;

    /**
     * Server side error.
     */
    public static final int SERVER_ERROR = 4;

    /**
     * Client side error.
     */
    public static final int CLIENT_ERROR = 5;

    /**
     * No match.
     */
    public static final int NO_MATCH = 7;

    /**
     * Audio was too short.
     */
    public static final int AUDIO_TOO_SHORT = 9;
    
    /**
     * Parcel unpacking enters here and rebuilds each instance through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<VLRecognitionResult> CREATOR = new Parcelable.Creator<VLRecognitionResult>()
    {
        @Override
        public VLRecognitionResult createFromParcel(final Parcel source)
        {
            return new VLRecognitionResult(source);
        }

        @Override
        public VLRecognitionResult[] newArray(final int size)
        {
            return new VLRecognitionResult[size];
        }
    };

    public final String mText;
    
    /**
     * Both constructors are private, so outside code creates instances only through this factory.
     */
    public static VLRecognitionResult newVLRecognitionResult(final String text)
    {
    	return new VLRecognitionResult(text);
    }

    private VLRecognitionResult(final String text) {
        this.mText = text;
    }

    
    /**
     * Must read fields in the same order writeToParcel writes them; a null text written there
     * comes back as null.
     */
    private VLRecognitionResult(final Parcel source) {
        this.mText = source.readString();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.mText);
     }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // For text "hello" this yields "[text=hello]", and a null text yields "[text=null]".
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("text=").append(this.mText);
        builder.append("]");
        return builder.toString();
    }
  
}
