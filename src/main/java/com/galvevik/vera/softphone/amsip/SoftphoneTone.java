/*
 * Builds dial-tone style PCM audio from a per-country cadence table. phoneToneByCountry looks up a
 * two-letter key in ePhoneTones and returns the text after the '=', falling back once to a default
 * key. generateToneData then turns such a definition into a raw byte buffer of mono samples,
 * either 8-bit unsigned or 16-bit little-endian signed. The first field of a definition selects
 * one frequency, a mix of two, or a modulated pair, and the following fields are durations in
 * seconds that alternate between sound and silence, starting with sound.
 */
package com.galvevik.vera.softphone.amsip;

import android.util.Log;

public class SoftphoneTone {
    /**
     * Each entry is a two-letter key, '=', a frequency field, then ';'-separated seconds. 'a+b' is
     * mixed, 'axb' is modulated and a plain number is one sine. A lookup takes the first entry
     * with a matching key, so a repeated key such as iq only ever yields its first definition.
     */
    private static String[] ePhoneTones = new String[] {
            "al=425;1;4",
            "dz=425;1.5;3.5",
            "ao=425;1;5",
            "ai=440+480;2;4",
            "ag=440;2;4",
            "ar=425;1;4",
            "aw=425;1;4",
            "ac=440;1;3",
            "au=400x17;0.4;0.2;0.4;2",
            "at=420;1;5",
            "bs=400;2;4",
            "bh=440;0.4;0.2;0.4;2",
            "bb=440+480;2;4",
            "by=425;0.8;3.2",
            "be=425;1;3",
            "bj=440;1.5;3.5",
            "bm=440+480;2;4",
            "bt=400+25;0.4;0.2;0.4;2.6",
            "bw=400;0.4;0.2;0.4;2",
            "br=425;1;4",
            "io=440;1;3",
            "vg=440+480;2;4",
            "bn=400+450;0.4;0.3;0.4;2",
            "bg=425;1;9",
            "bf=425;1;4",
            "bi=425;1.7;3.3",
            "cm=440;1.7;3.3",
            "ca=440+480;2;4",
            "ky=425;1;4",
            "cf=425;1.7;3.3",
            "je=400+450;0.4;0.2;0.4;2",
            "cl=400;1;3",
            "cn=450;1;4",
            "km=425;1.71;3.31",
            "cr=425;1.2;4.6",
            "ci=50;1.66;3.33",
            "hr=425;1;4",
            "cu=440+480;2;4",
            "cy=425;1.5;3",
            "cz=425;1;4",
            "dk=425;1;4",
            "dj=425;1.5;3.5",
            "dm=440+480;2;4",
            "do=400;0.4;0.2;0.4;2.2",
            "ec=425;1.2;4.65",
            "eg=425x50;2;1",
            "sv=425;1.2;5",
            "ee=425;1;4",
            "et=425;1;4",
            "fk=400+450;0.4;0.2",
            "fo=425;1;4",
            "fj=425x25;0.4;0.2;0.4;2",
            "fi=425;1;4",
            "fr=440;1.5;3.5",
            "pf=440;1.5;3.5",
            "ga=440;1.5;3",
            "gm=425;1;4",
            "de=425;0.25;4;1;4;1;4",
            "gh=400;1;4",
            "gi=400+450;0.4;0.2;0.4;2",
            "gr=425;1;4",
            "gl=445;1;4",
            "gd=440+480;2;4",
            "gp=440;1.5;3.5",
            "gf=440;1.5;3.5",
            "gn=450;0.4;0.2",
            "gy=425;1.75;3.25",
            "hn=440;0.5;4;2;4",
            "hk=440+480;0.4;0.2;0.4;3",
            "hu=425;1.2;3.7",
            "is=425;1.2;4.7",
            "in=400x25;0.4;0.2;0.4;2.6",
            "id=425;1;4",
            "ir=425;1;4",
            "iq=400;2",
            "iq=400;0.4;0.2;0.4;2",
            "il=400;1;3",
            "it=425;1;4",
            "jm=440x480;2;4",
            "jp=400x16;1;2",
            "jo=420x40;1.2;4.8",
            "ke=425;1;4;1;2;1;5;0.4;0.2",
            "ki=425;0.4;0.2;0.4;2",
            "kp=440+480;1;2",
            "kr=440+480;1;2",
            "kw=425;1;4",
            "kg=425;0.8;3.2",
            "la=425;1;4",
            "lb=435;1.2;4.4",
            "lr=425;1;4",
            "lt=425;0.8;3.2",
            "lu=425;1;4",
            "mo=425;1;4",
            "mg=425;1.66;3.33",
            "mw=425;1;4",
            "my=425;0.4;0.2;0.4;2",
            "mv=400;0.4;0.2;0.4;2",
            "ml=425;1.7;3.3",
            "mt=400+450;0.4;0.2;0.4;2",
            "mq=440;1.5;3.5",
            "mr=425;1.5;3.5",
            "mu=425;1;4",
            "yt=440;1.5;3.5",
            "mx=425;1;4",
            "md=425;0.8;3.2",
            "ms=440+480;2;4",
            "mc=425;1.66;3.33",
            "mz=400;1;5",
            "na=400x33;0.4;0.2;0.4;2",
            "nr=400;1;4",
            "np=425;1.1;3.1",
            "nl=425;1;4",
            "nc=440;1.5;3.5",
            "nz=400+450;0.4;0.2;0.4;2",
            "ne=440;1.7;3.3",
            "ng=400;2;4",
            "no=425;1;4",
            "om=425;0.4;0.2;0.4;2",
            "pk=450;1;4",
            "pa=425;1.2;4.65",
            "pg=425;0.4;0.2;0.4;2",
            "py=425;1;4",
            "ph=450;1;10",
            "pl=425;1;4",
            "pt=400;1;5",

            "qa=400+450;0.4;0.2;0.4;2.2",
            "re=440;1.5;3.5",
            "ro=400x16;2;4",
            "ru=425;0.8;3.2",
            "rw=440;1.7;3.3",
            "sh=400+450;0.4;0.2",
            "kn=440+480;2;4",
            "lc=425;0.375;0.25;0.375;2",
            "pm=440;1.5;3.5",
            "vc=400+450;0.2;0.4",
            "sm=425;1;4",
            "st=425;1;5",
            "sa=425;1.2;4.6",
            "sn=400;1.7;3.3",
            "sc=425;0.4;0.2;0.4;2",
            "sl=425;1;4",
            "sg=425x24;0.4;0.2;0.4;2",
            "sk=425;1;4",
            "si=425;1;4",
            "sb=400+450;0.4;0.2",
            "za=400x33;0.4;0.2;0.4;2",
            "es=425;1.5;3",
            "lk=425;0.4;0.2",
            "sr=425;15;0.5",
            "sz=400;0.4;0.2;0.4;4",
            "se=425;1;5",
            "ch=425;1;4",
            "sy=425;1;4",
            "tj=425;0.8;3.2",
            "tz=400;2",
            "th=400;1;4",
            "tt=440+480;2;4",
            "tn=425;1.2;4.6",
            "tr=450;2;4",
            "tm=425;0.4;4",
            "tc=440+480;2;4",
            "ug=133+17;0.25;0.5;0.25;2",
            "ae=400+450;0.4;0.2;0.4;2",
            "gb=400+450;0.4;0.2;0.4;2",
            "us=440+480;2;4",
            "vi=440+480;2;4",
            "uy=425;1;4",
            "vu=425;1;4",
            "wf=440;1.5;3.5",
            "ws=425x25;0.375;0.25;0.375;2",
            "yu=450x25;1;9",
            "zm=425;1;4",
            "zw=400x450;0.4;0.2;0.4;2",
    };


    public static String phoneToneByCountry(String country, String defaultCountry) {
        // Starting at the table length means a null country skips the search and is treated as not
        // found.
        int pos = ePhoneTones.length;
        if(country != null) {
            // Appending '=' makes the prefix test match the whole key: "DE" becomes "de=" and
            // finds "de=425;0.25;4;1;4;1;4".
            country = country.toLowerCase() + "=";
            for(pos = 0; pos < ePhoneTones.length; pos++) {
                if(ePhoneTones[pos].startsWith(country) == true) {
                    break;
                }
            }
        }
        // On a miss the lookup is retried once with defaultCountry, but only if it has exactly two
        // characters. The retry passes "" as its own default, so a second miss returns "" instead
        // of recursing again.
        if(pos == ePhoneTones.length) {
            return (defaultCountry!=null && defaultCountry.length()==2? phoneToneByCountry(defaultCountry, ""): "");
        }
        // Dropping the two-letter key and the '=' makes the example above return
        // "425;0.25;4;1;4;1;4".
        String tonstr = ePhoneTones[pos].substring(3);
        return tonstr;
    }

    /**
     * Returns null for an empty definition. str must contain ';', because the head is cut at its
     * first ';' and a missing one makes substring throw. dBfs is applied as a linear gain and not
     * in decibels: 0.5 gives half of full scale.
     */
    public static byte[] generateToneData(String str, int sampleRate, int bits, float dBfs) {
        if(str.length() <= 0) {
            return null;
        }

        int maxVal = 32767;
        // Any width other than 8 is treated as 16 bits.
        if(bits != 8 && bits != 16) {
            bits = 16;
        }
        if(bits == 8) {
            maxVal = 127;
        }
        // 8-bit samples are unsigned and rest at 127; 16-bit samples are signed and rest at 0.
        int offsetVal = (bits==8? 127: 0);

        // decode definition
        String head = str.substring(0, str.indexOf(';'));
        int freq1 = 0;
        int freq2 = 0;
        boolean expOn = false;
        try {
            // The 'x' form is checked before '+', and a head with neither is parsed as one integer
            // frequency.
            if(head.contains("x")) {
                // differential ring tone frequency
                freq1 = Integer.parseInt(head.substring(0, head.indexOf('x')));
                freq2 = Integer.parseInt(head.substring(head.indexOf('x') + 1));
                expOn = true;
            }
            else if(head.contains("+")) {
                // composite ring tone frequency
                freq1 = Integer.parseInt(head.substring(0, head.indexOf('+')));
                freq2 = Integer.parseInt(head.substring(head.indexOf('+') + 1));
                expOn = false;
            }
            else {
                // single monotone
                freq1 = Integer.parseInt(head);
            }
        }
        catch(Exception e) {
            // An unparsable head leaves both frequencies at 0, which gives sin(0) = 0, so every
            // sounding part comes out at the rest level.
            Log.e("SoftphoneTone", "ParseError " + str);
            freq1 = 0;
            freq2 = 0;
            expOn = false;
        }
        String argslist[] = str.substring(head.length() + 1).split(";");
        int times[] = new int[argslist.length];
        int totalTime = 0;
        for(int c=0; c<argslist.length; c++) {
            try {
                // Seconds become whole milliseconds, truncated, so 0.375 gives 375; a field that
                // fails to parse becomes 100 ms.
                times[c] = (int)(Float.parseFloat(argslist[c])*1000.0f);
            }
            catch(Exception e) {
                // incorrect definition => default time value
                times[c] = 100;
                Log.e("SoftphoneTone", "ParseError " + str);
            }
            totalTime = totalTime + times[c];
        }

        // The byte count is rate × milliseconds × bytes per sample / 1000. For "425;1;4" at 8000
        // Hz and 16 bits that is 8000 × 5000 × 2 / 1000 = 80000.
        int dataLen = (int)( sampleRate * totalTime * (bits/8.0) / 1000.0 ) * 1;

        byte[] ret = new byte[ dataLen ];

        // ---------------------------------------------------

        int lastVal = offsetVal;
        int pos = 0;
        // Even-indexed durations sound and odd ones are silent, so "de" plays 0.25 s of tone, 4 s
        // of silence, 1 s of tone, and so on.
        boolean genTone = true;
        for(int c=0; c<argslist.length; c++) {
            if( genTone ) {
                // The sample count uses integer sampleRate/1000, so it fills dataLen exactly only
                // when the rate is a multiple of 1000. At 8000 Hz a 1 s burst writes 8000 samples,
                // or 16000 bytes at 16 bits. p restarts at 0 for each burst, so every burst begins
                // at phase 0.
                for(int p = 0; p < times[c]*(sampleRate/1000); p++ ) {
                    double sin_in = 0.0;
                    int val = 0;
                    if( freq2 == 0 ) {
                        sin_in = Math.sin(2.0 * Math.PI * freq1 * p / sampleRate);
                    }
                    else if(!expOn) {
                        // Averaging the two sines keeps the sum within -1 to 1, so the gain still
                        // sets the peak.
                        sin_in = (Math.sin(2 * Math.PI * freq1 * p / sampleRate) + Math.sin(2 * Math.PI * freq2 * p / sampleRate)) / 2;
                    }
                    else {
                        // The freq1 carrier is phase-modulated by freq2. The divisor is the
                        // burst's sample count, so the modulation index ramps from -1 at the start
                        // of the burst toward 0 at its end.
                        sin_in = Math.sin(2.0 * Math.PI * freq1 * p / sampleRate + (p / (sampleRate/1000.0 * times[c]) - 1) * Math.sin(2.0 * Math.PI * freq2 * p / sampleRate));
                    }
                    switch(bits) {
                        case 8: {
                            // The value ranges from 0 to 254 at full gain; the byte cast keeps the
                            // low eight bits, so the byte must be read as unsigned.
                            val = (int)( 127.0 * sin_in * dBfs + 127.0 );
                            ret[ pos ] = (byte)(val);
                            pos = pos + 1;
                            break;
                        }
                        case 16: {
                            val = (int)( 32767.0 * sin_in * dBfs );
                            // Little-endian with the low byte first; masking splits a negative
                            // value into its two's-complement bytes.
                            ret[ pos ] = (byte)(val & 0x00FF);
                            pos = pos + 1;
                            ret[ pos ] = (byte)((val & 0xFF00) >> 8);
                            pos = pos + 1;
                            break;
                        }
                    }
                }
                // Remember the last written sample so the following silence starts from it rather
                // than from rest.
                switch(bits) {
                    case 8: {
                        if( pos > 0 ) {
                            lastVal = ret[ pos-1 ] & 0xFF;
                        }
                        break;
                    }
                    case 16: {
                        if( pos > 2 ) {
                            // Shifting the signed high byte sign-extends it, which rebuilds the
                            // signed 16-bit value.
                            lastVal = (ret[ pos-1 ] << 8) | (ret[ pos-2 ] & 0xFF);
                        }
                        break;
                    }
                }
            }
            else {
                // silence: move the last sample value step by step back to the rest level
                for(int p = 0; p < times[c]*(sampleRate/1000); p++ ) {
                    // Each silent sample moves maxVal/5 toward rest and clamps there, so the
                    // waveform slides to rest instead of jumping. That step is 25 at 8 bits and
                    // 6553 at 16 bits; from 254 or from 32767 it takes six samples to reach rest.
                    int val = lastVal;
                    switch(bits) {
                        case 8: {
                            if( lastVal > 127 ) {
                                val = lastVal - (maxVal / 5);
                                if( val < 127 ) val = 127;
                            }
                            else if( lastVal < 127 ) {
                                val = lastVal + (maxVal / 5);
                                if( val > 127 ) val = 127;
                            }
                            lastVal = val;
                            ret[ pos ] = (byte)(val);
                            pos = pos + 1;
                            break;
                        }
                        case 16: {
                            if( lastVal > 0 ) {
                                val = lastVal - (maxVal / 5);
                                if( val < 0 ) val = 0;
                            }
                            else if( lastVal < 0 ) {
                                val = lastVal + (maxVal / 5);
                                if( val > 0 ) val = 0;
                            }
                            lastVal = val;
                            ret[ pos ] = (byte)(val & 0x00FF);
                            pos = pos + 1;
                            ret[ pos ] = (byte)((val & 0xFF00) >> 8);
                            pos = pos + 1;
                            break;
                        }
                    }
                }
            }
            // Switch between sound and silence for the next duration.
            genTone = !genTone;
        }

        return ret;
    }


}
