/*
 * Classifies 16-bit PCM audio as talk or silence using a threshold that tunes itself, and in modes
 * 3 and 5 also applies automatic gain to the samples. Each frame is 160 bytes, or 80 little-endian
 * samples. processBuffer splits a buffer into frames and calls processFrame for each one,
 * returning the verdict of the last frame. processFrame computes a level for the frame and adds
 * level statistics for its direction to the shared SipSettings. It then updates talking, vadStatus
 * and the threshold. All state persists across calls, so one instance must receive one stream's
 * frames in order, and session must be non-null before any frame is processed.
 */
package com.lanmelio.mizudroid.sipstack;

public final class VoiceActivityDetector {
    boolean started = false;
    int badFrameCount  = 0;

    SipSettings session = null;
    int maxFrameLimit = 932767;
    /**
     * Samples outside maxFrameValue/minFrameValue are only logged; levels above unusableLevel
     * count as bad frames, and a bad run is worked off only by frames below recoveryLevel.
     */
    int maxFrameValue = 932735;
    int minFrameValue = -932735;
    int unusableLevel = 932635;
    int recoveryLevel = 927000;

    /**
     * Used as the "nothing seen yet" value for minLevel.
     */
    int unlimited = Integer.MAX_VALUE;
    /**
     * processFrame turns these into frame counts by ceiling division over 80 samples: 80 gives
     * silenceFrames 1, 3200 gives talkFrames 40, 4800 gives hangFrames 60.
     */
    int minSilenceMs = 80;
    int midSilenceMs = 3200;
    int maxSilenceMs = 4800;

    /**
     * -2 makes the first processFrame call set frameSamples to 80 and derive the frame counts
     * once.
     */
    int frameSamples = -2;
    int silenceFrames;
    int talkFrames;
    int hangFrames; // number of frames collected before the threshold is recalibrated

    /**
     * Set at construction, so the first periodic nudge and the first mode-change window are timed
     * from creation, not from the first frame.
     */
    long lastAdjustTime = SipSettings.now();
    long lastModeChangeTime = SipSettings.now();
    boolean aggressive = false;
    int modeChangeCount = 0;
    int modeChanges = 0;
    /**
     * 0 until the first frame reaches detection; computeAdjustStep and the hang and divisor tiers
     * measure settling time from it.
     */
    long startTime = 0;
    int adjustCount = 0;

    boolean enabled = true;
    boolean active = false;

    boolean talking = false;

    int vadStatus = 0; //2,1:talk, -2,-1:silence (2/-2 definitely, 1/-1 probably)

    int lastVadStatus = 0;
    /**
     * Consecutive frames disagreeing with the current talk/silence state; any agreeing frame
     * resets it.
     */
    int pendingFrames = 0;
    /**
     * 0 means uncalibrated: the first frame with level above 1 sets it.
     */
    int threshold = 0;
    /**
     * Per adjustment window: minLevel is the quietest above-threshold frame, maxLevel the loudest
     * below-threshold frame.
     */
    int minLevel = unlimited;
    int maxLevel = 0;
    int talkCount = 0;
    int silenceCount = 0;

    float autoGain = 1;
    long gainPeriodMs = 3000;
    long gainWindowStart = SipSettings.now();
    long sampleCount = 0;
    long levelSum = 0;
    /**
     * -1000 marks "no reference yet": the first completed gain window stores its average here.
     */
    float avgLevel = -1000;


    /**
     * Little-endian: low 0x34, high 0x12 gives 0x1234 = 4660; masking the low byte stops sign
     * extension.
     */
    private static short bytestoshort(byte low,byte high) {
        return (short)(high<<8|(low&0xff));
    }

    String name = "";
    int mode=2;
    String label = "";

    boolean outgoing = false;
    public VoiceActivityDetector(boolean _outgoing,SipSettings _session, int _mode,String _name,String _label){
        outgoing = _outgoing;
        session = _session;
        name = _name;
        mode = _mode;
        label = _label;
    }

    int level = 0;
    int lastlevel = 0;

    /**
     * Logs when level is 1 or less or within session.logLevel, appending a snapshot of the
     * detector state.
     */
    private void logVad(int level,String str) {
        if(session!=null && (level<=1 || level<=session.logLevel)) {
            session.log(level,str+" [vad "+name+" is in "+(talking?"TALKING":"SILENT")+" ("+ (vadStatus == -2 ?"Silence":vadStatus==-1?"Unknown, probably silence" :vadStatus == 1 ?"Unknown, probably talk" : vadStatus == 2 ?"Talk" : "Unknown")+") current level: "+SipSettings.intToStr(this.level)+", treshold: "+SipSettings.intToStr(threshold)+" minmax: "+SipSettings.intToStr(maxLevel)+"-"+SipSettings.intToStr(minLevel)+"]");
        }
    }


    /**
     * Step size for threshold nudges: 3 while fresh (under 2 mode changes, 200 adjustments and
     * 10000 since startTime), 2 in a middle phase, and 1 once settled or otherwise.
     */
    private int computeAdjustStep() {
        return modeChanges>12 || adjustCount>4000 || SipSettings.now()-startTime>120000?1:(modeChanges<2 && adjustCount<200 && SipSettings.now()-startTime<10000?3:(modeChanges<6 && adjustCount<1000 && SipSettings.now()-startTime<40000?2:1));
    }

    private boolean processFrame(byte[] frame, int offset) {
        // True only on the first call, because frameSamples is then fixed at 80.
        if(frameSamples*2!= 160){ // set minimum amount of voice frames needed to have a chance to go from talk to silence
            frameSamples = 80;
            silenceFrames = (minSilenceMs+frameSamples-1)/(frameSamples);
            talkFrames = (midSilenceMs+frameSamples-1)/frameSamples;
            hangFrames = (maxSilenceMs+frameSamples-1)/frameSamples;
        }

        //Silence Detection
        level = 0;
        // Reads 80 samples; the caller must guarantee offset+160 fits the array.
        int to = offset + 160;
        int maxlevel = 0;
        for( int i=offset;i<to;i+=2 ) {
            int v = bytestoshort(frame[i], frame[i+1]);
            if ((v > maxFrameValue || v < minFrameValue) && session.logLevel>5) {
                logVad(6,"WARNING, invalid frame value: " + SipSettings.intToStr(v));
            }
            level +=  (v<0?-1*v:v);
            // Compares the running sum, so after the loop maxlevel equals the total of absolute
            // values and maxlevel/80 below equals the mean again.
            maxlevel =  (level>maxlevel?level:maxlevel);
        }
        // Mean absolute amplitude; this value, not the combined level, feeds the session
        // statistics.
        level/=80;
        if(outgoing) {
            session.outLevelSum+=level;
            session.outLevelCount++;
            if(level>session.outLevelMax) session.outLevelMax = level;
            session.outLevelSet = true;
        } else {
            session.inLevelSum+=level;
            session.inLevelCount++;
            if(level>session.inLevelMax) session.inLevelMax = level;
            session.inLevelSet = true;
        }

        //invalid level detection
        double var = 0;
        for( int i=offset;i<to;i+=2 ) {
            // Squared deviation of each signed sample from the mean absolute value.
            var += Math.pow(bytestoshort(frame[i],frame[i+1])-level,2);
        }
        // Example: 80 samples all at 100 give mean 100, maxlevel/80 100, deviation 0, so level =
        // 200/25 = 8.
        level = (level+(maxlevel/80)+(int)Math.sqrt(var/80))/25;

        if(level<0) {
            //corrupt frame
            if(session.logLevel>5) logVad(6,"WARNING,invalid level value: " + SipSettings.intToStr(level));
            badFrameCount++;
        }
        else
        if(level>unusableLevel) {
            badFrameCount++;
            if(badFrameCount==1 && session.logLevel>5) logVad(5,"WARNING,signal is unusable "+SipSettings.intToStr(level));
        }
        // While bad frames are outstanding, the frame counts as talk and detection is skipped;
        // each frame with 0<level<recoveryLevel cancels one, so n bad frames need n good ones.
        if(badFrameCount>0) {
            if(level<recoveryLevel && level>0) {
                badFrameCount--;
                if(badFrameCount<=0 && session.logLevel>5) logVad(5,"EVENT,signal return to usable "+SipSettings.intToStr(level));
            }
            vadStatus = 1;
            if( !talking )
                talking = true;
            return talking;
        }



        //auto gain

        if (mode ==3 || mode ==5) {
            if (session.isInCall() || session.callCount>0) {

                // Accumulation stops at 10000 frames until the window closes.
                if (sampleCount<10000) {
                    levelSum += level;
                    sampleCount++;
                }

                if (SipSettings.now()-gainWindowStart>gainPeriodMs && sampleCount>0) {
                    gainWindowStart = SipSettings.now();
                    int avg = (int)(levelSum/sampleCount);
                    levelSum = 0;
                    sampleCount = 0;

                    if (avgLevel<-999)
                        avgLevel = avg;
                    else {
                        // Example: reference 20, window average 10 gives factor 2.0; with autoGain
                        // 1 the gap exceeds 0.2, so autoGain becomes 1.2.
                        float factor = avgLevel/avg;

                        if (factor-autoGain>0.2 || factor-autoGain<-0.2) {
                            if (factor>autoGain)
                                autoGain *= 1.2;
                            else
                            if (factor<autoGain)
                                autoGain *= 0.8;

                            // After a correction the next window is 8000; when gain is within 0.2
                            // of factor, windows stretch to 30000, then 60000.
                            gainPeriodMs = 8000;
                            if (autoGain>4)
                                autoGain = 4;
                            else if (autoGain<0.25)
                                autoGain = 0.25f;

                            if (session.logLevel>=5)
                                logVad(5,"EVENT,average signal level is "+SipSettings.intToStr(avg)+". auto gain set to: "+SipSettings.floatToStr(autoGain));
                        }
                        else {
                            if (gainPeriodMs<30000)
                                gainPeriodMs = 30000;
                            else
                                gainPeriodMs = 60000;
                        }
                    }
                }

                //do the gain
                if (autoGain!=1) {

                    for( int i=offset;i<to;i+=2 ) {
                        // This frame's level was measured before scaling; the scaled, clamped
                        // samples are written back into the caller's buffer.
                        int sample = Math.round(PcmSamples.readShort(frame, i)*autoGain);
                        if (sample<Short.MIN_VALUE)
                            sample = Short.MIN_VALUE;
                        else
                        if (sample>Short.MAX_VALUE)
                            sample = Short.MAX_VALUE;
                        PcmSamples.writeShort((short) sample, frame, i);
                    }
                }

                // Mode 3 reports talk for every in-call frame and skips detection.
                if (mode ==3) {
                    return true;
                }
            }
        }


        lastlevel = level;

        if( startTime==0 ) {
            startTime = SipSettings.now();
        }

        boolean aboveThreshold = level>threshold;
        // The frame agrees with the current state.
        if(talking==aboveThreshold ) {
            if(talking)
                vadStatus = 2; //definitely
            else
                vadStatus = -2; //definitely

            // A level within 4 of the threshold downgrades certainty to "probably".
            if( threshold - level > -5 && threshold - level<5 ) {
                if( talking )
                    vadStatus = 1;      //probably
                else
                    vadStatus = -1;     //probably
            }

            pendingFrames = 0;
            // Periodic nudge: after more than 25000 (13000 when not aggressive) without
            // adjustment, a long talk run raises the threshold and a long silence lowers it.
            if( SipSettings.now()-lastAdjustTime>25000 || (!aggressive && SipSettings.now()-lastAdjustTime>13000) ) {
                lastAdjustTime = SipSettings.now();
                if(talking) {        //talk
                    if(threshold<40000) {
                        adjustCount++;
                        threshold += computeAdjustStep();
                        if(session.logLevel>5) logVad(6,"EVENT,Too much talk. increasing treshold to "+SipSettings.intToStr(threshold));
                    }
                } else {             //silence
                    if(threshold>10) {
                        adjustCount++;
                        threshold -= computeAdjustStep();
                        if(session.logLevel>5) logVad(6,"EVENT,Too much silence. decreasing treshold to "+SipSettings.intToStr(threshold));
                    }
                }
            }

        }
        else {
            pendingFrames++;
            // Silence flips to talk on the first loud frame because silenceFrames is 1; talk flips
            // to silence only after 40 consecutive quiet frames.
            if(pendingFrames<(talking?talkFrames:silenceFrames) ) {
                if(talking && pendingFrames>5)
                    vadStatus = 1;            //maybe
                else
                if(!talking) vadStatus = -1;  //maybe
            }
            else {
                talking = !talking;

                if(talking)
                    vadStatus = 2; //definitely
                else
                    vadStatus = -2; //definitely

                if( threshold - level > -5 && threshold - level<5 ) {
                    if( talking )
                        vadStatus = 1;      //probably
                    else
                        vadStatus = -1;     //probably
                }

                if(session.logLevel>=4 && session.isInCall()) {          //skip long texts in normal operation
                    if(session.logLevel>5) logVad(4,"EVENT,Silence detection transition to "+(talking?"Talk":"Silent"));
                }

                // Starts a fresh statistics window in the new state and delays the periodic nudge.
                minLevel = unlimited;
                maxLevel = 0;
                talkCount = 0;
                silenceCount = 0;
                lastAdjustTime = SipSettings.now(); // do not adjust threshold this much immediately

                //too many mode changes: decrease the threshold
                modeChanges++;
                // Mode changes are counted per 30000 window; beyond 34 (53 if aggressive), each
                // further change lowers the threshold.
                if( SipSettings.now() - lastModeChangeTime >30000) {
                    modeChangeCount = 0;
                    lastModeChangeTime = SipSettings.now();
                }
                modeChangeCount++;
                if( modeChangeCount > 53 || (!aggressive && modeChangeCount>34) ) {
                    adjustCount++;
                    threshold -= computeAdjustStep();
                    if(session.logLevel>4) logVad(5,"EVENT,Too much mode change. decreasing treshold to "+SipSettings.intToStr(threshold));
                }
            }

        }
        // Calibration: a level of 9 gives threshold 6; the frame then returns before window
        // statistics are gathered.
        if(threshold==0 ) {
            if( level>1) {
                threshold = level*2/3;
                if(session.logLevel>4) logVad(5,"EVENT,Silence detection threshold initialised to threshold "+SipSettings.intToStr(threshold));
            }
            if(talking)
                vadStatus = 1;
            else
                vadStatus = -1;
            return talking;
        }
        if(aboveThreshold) {
            if( level < minLevel)
                minLevel = level;
            talkCount++;
        } else {
            if( level > maxLevel)
                maxLevel = level;
            silenceCount++;
        }


        // With hangFrames 60, the window is 180 frames once settled, 20 while fresh, 60 in the
        // middle phase and 120 otherwise.
        int hangCount = 0;
        if( modeChanges>12 || adjustCount>4000 || SipSettings.now() - startTime > 120000)
            hangCount = hangFrames*3;
        else if( modeChanges<2 && adjustCount<200 && SipSettings.now() - startTime <10000)
            hangCount = hangFrames/3;
        else if( modeChanges<6 && adjustCount<1000 && SipSettings.now() - startTime <40000)
            hangCount = hangFrames;
        else
            hangCount = hangFrames*2;

        //adjustment
        if( talkCount + silenceCount > hangCount ) {
            // The window is almost all talk, so the threshold moves toward the quietest talk
            // frame. Example: minLevel 30 and threshold 18 while fresh give change 12/2 = 6, so
            // threshold becomes 24.
            if(talkCount>=hangCount) {
                int change = minLevel - threshold;
                if( adjustCount>4000 || SipSettings.now() - startTime > 120000)
                    change /= 6;
                else if( modeChanges<2 && adjustCount<200 && SipSettings.now() - startTime <10000)
                    change /= 2;
                else if( modeChanges<4 && adjustCount<500 && SipSettings.now()-startTime <20000)
                    change /= 3;
                else if( modeChanges<8 && adjustCount<1000 && SipSettings.now() - startTime <40000)
                    change /= 4;
                else if( modeChanges<18 && adjustCount<2000 && SipSettings.now() - startTime <60000)
                    change /= 5;
                else
                    change /= 6;
                if( change!=0) {
                    adjustCount++;
                    threshold += change;
                    if(session.logLevel>6) logVad(6,"EVENT,Silence detection threshold increased to "+SipSettings.intToStr(threshold)+" (min: "+SipSettings.intToStr(minLevel)+", delta: "+SipSettings.intToStr(change)+", changes: "+SipSettings.intToStr(modeChanges)+")");
                }
            } else {
                // too much silence
                if(silenceCount>=hangCount) {
                    // Mostly silence, so the threshold moves halfway toward the loudest silent
                    // frame: threshold 20 with maxLevel 10 gives 16.
                    int newThreshold = (threshold+maxLevel)/2+1 ;
                    if( threshold != newThreshold) {
                        adjustCount++;
                        if(session.logLevel>6) logVad(6,"EVENT,Silence detection threshold decreased to "+SipSettings.intToStr(newThreshold)+" from "+SipSettings.intToStr(threshold)+" with sm "+SipSettings.intToStr(maxLevel));
                        threshold = newThreshold;
                    }
                } else if( talkCount>silenceCount)  	// increase threshold if more than half of the frames are signal
                {
                    adjustCount++;
                    threshold += (computeAdjustStep());
                    if(session.logLevel>5) logVad(6,"EVENT,Silence detection threshold incremented to "+SipSettings.intToStr(threshold)+" with "+SipSettings.intToStr(computeAdjustStep())+" signal= "+SipSettings.intToStr(talkCount)+" "+SipSettings.intToStr(maxLevel)+" silence= "+SipSettings.intToStr(silenceCount)+" "+SipSettings.intToStr(minLevel));
                }
            }
            // Each completed window starts over.
            maxLevel = 0;
            minLevel = unlimited;
            silenceCount = 0;
            talkCount = 0;

        }

        if(lastVadStatus!=vadStatus) {
            lastVadStatus = vadStatus;
            if(session.logLevel>5) logVad(6,"EVENT,vad status "+SipSettings.intToStr(vadStatus));
        }
        return talking;
    }

    final boolean isTalking(){
        return talking;
    }

    /**
     * Returns the talk verdict of the last frame processed; the buffer must hold whole 160-byte
     * frames.
     */
    final boolean processBuffer(byte[] buffer, int len) {
        boolean status = false;
        if(len>0) {
            // Mode 0 or below disables detection and always reports talk.
            if( mode<=0) return true;
            else if( len==160 ) {
                status = processFrame(buffer, 0);
            } else if(len==320) {
                status = processFrame(buffer,0);
                // Only the second frame's verdict is returned.
                status = processFrame(buffer,160);
            } else if( len%160 == 0) {
                for(int i=0;i<len;i+=160) {
                    status = processFrame(buffer, i);
                }
            } else {
                // Any other length counts as a bad frame and forces talk; the count is worked off
                // only by usable frames in processFrame.
                badFrameCount++;
                if(badFrameCount==1 && session.logLevel>5) logVad(6,"WARNING,buffer length is unusable "+SipSettings.intToStr(len));
                vadStatus = 1;
                talking = true;
                return true;
            }
        }
        // False when len is 0 or negative, with no state touched.
        return status;
    }

}
