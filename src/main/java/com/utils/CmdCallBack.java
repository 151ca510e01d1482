package com.utils;

import com.Engine.nsEngine.WebRtcNS;
import com.bean.Frame;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Receives device command replies and media packets and routes them. Subclasses implement
 * CmdResponse for replies. Audio packets go to the audio queue and video frames to frame_video,
 * where consumers poll them. Call noiseCreate before audio arrives to get noise-reduced audio, and
 * noiseDestroy when done.
 */
public abstract class CmdCallBack {
    String TAG = "CmdCallBack";
    public abstract void CmdResponse(int type, JSONObject js, byte[] data);

    public ConcurrentLinkedQueue<Frame> frame_video = new ConcurrentLinkedQueue<Frame>();
    public ConcurrentLinkedQueue<byte[]> audio = new ConcurrentLinkedQueue<byte[]>();

    private WebRtcNS webRtcNS;
    public void noiseCreate(){
        webRtcNS = WebRtcNS.getWebRtcNS();
        // The engine is initialised with 8000. The processing call below depends on it.
        webRtcNS.NoiseReductionCreate(8000);
    }

    public void noiseDestroy(){
        if (webRtcNS!=null){
            webRtcNS.NoiseReductionDestroy();
        }
    }

    /**
     * When data is non-null, it is parsed into a JSONObject by CmdUtil.GET_CMD_RESULT; otherwise
     * an empty object is used. The type then decides the hand-off: listed types get only the JSON,
     * byte-payload types get only the raw data, the audio types are queued, and unlisted types get
     * both.
     */
    public void callBack(int type, byte[] data) throws Exception{
        JSONObject js = new JSONObject();
        if (data!=null){
            new String(data);
            js = CmdUtil.GET_CMD_RESULT(data);
        }
        switch (type){
            case 68:
            case 130:
            case 134:
            case 136:
            case 200:
            case 202:
            case 514:
            case 516:
            case 518:
            case 520:
            case 578:
            case 580:
            case 582:
            case 646:
            case 648:
            case 706:
            case 712:
            case 718:
            case 720:
            case 722:
            case 724:
            case 728:
            case 730:
            case 732:
            case 748:
            case 772:
            case 774:
            case 776:
            case 834:
            case 836:
            case 840:
            case 842:
            case 846:
            case 848:
            case 850:
            case 854:
            case 856:
            case 860:
            case 862:
            case 878:
            case 880:
            case 882:
            case 884:
            case 906:
            case 61440:
                CmdResponse(type, js, null);
                break;
            case 650:
            case 2434:
                CmdResponse(type, null, data);
                break;
            case 750:
            case 752:
            case 754:
            case 756:
            case 758:
                CmdResponse(type, js, null);
                break;
            case 2180:
            case 2186:
            case 2892:
                CmdResponse(type, null, data);
                break;
            // Audio packets never reach CmdResponse. If noiseCreate ran, a same-length denoised
            // copy is queued; if processing throws, that packet is dropped. Without the engine,
            // the original bytes are queued as they are.
            case 2244:
            case 2906:
                if (webRtcNS!=null){
                    try {
                        byte[] nsdata = new byte[data.length];
                        webRtcNS.NoiseReductionProcess(data, data.length, nsdata);
                        audio.add(nsdata);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }else {
                    audio.add(data);
                }
                break;

            case 65535:
                CmdResponse(type,null, data);
                break;
            default:
                CmdResponse(type, js, data);
                break;
        }
    }

    /**
     * Only commands 2892 and 2180 are queued, with iframe set to 1 for 2892 and 0 for 2180. Other
     * commands are ignored.
     */
    public void callBack(int cmd, byte[] frame, int framelen, long timestamp) {
        switch (cmd) {
            case 2892:
            case 2180:
                int iframe = 0;
                if (cmd == 2892) iframe = 1;
                // The lock is required because notify must be called while holding frame_video's
                // monitor, or it throws IllegalMonitorStateException. The notify wakes one thread
                // waiting on the queue.
                synchronized (frame_video){
                    frame_video.add(new Frame(iframe, frame, frame.length,timestamp, framelen));
                    // frames of type 129 are queued three times in total
                    if (framelen == 129){
                        for (int i=0;i<2;i++){
                            frame_video.add(new Frame(iframe, frame, frame.length,timestamp, framelen));
                        }
                    }
                    frame_video.notify();
                }
                break;
        }
    }

}
