/*
 * Gson fills the nested public fields from a reply, and faceAttributes.emotion holds eight scores.
 * A missing object stays null and a missing score stays 0.0.
 */
package com.solvonex.translator.microsoft.contract;

/**
 * One face of a face-detection reply (Gson): the emotion scores of its attributes.
 */
public class Face {
    public FaceAttributes faceAttributes;

    public static class FaceAttributes {
        public Emotion emotion;
    }

    public static class Emotion {
        public double anger;
        public double contempt;
        public double disgust;
        public double fear;
        public double happiness;
        public double neutral;
        public double sadness;
        public double surprise;
    }
}
