// Native side of com.lorletra.propttsdk.media.dsp.JustVoice: keeps just the voice. It is the
// Denoiser with the preprocessor's voice detection on: frames without voice become silence.
// pkg-config: speexdsp
#define JNI(name) Java_com_lorletra_propttsdk_media_dsp_JustVoice_##name
#define VOICE_ONLY
#include "Denoiser.c"
