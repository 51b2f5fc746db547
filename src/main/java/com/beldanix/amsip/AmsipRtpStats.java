/*
 * Holds one snapshot of RTP statistics tied to the did value given at construction. All fields are
 * public and mutable; AmsipRtpStatsSet overwrites every field except did in a single call, so
 * after it returns each field holds that call's value.
 */
package com.beldanix.amsip;

public class AmsipRtpStats {
    public int did;
    public float download_rate;
    public int incoming_received;
    public int incoming_expected;
    public int incoming_packetloss;
    public int incoming_outoftime;
    public int incoming_notplayed;
    public int incoming_discarded;
    public float incoming_average_jitter;
    public float upload_rate;
    public float rtcp_upload_rate;
    public float rtcp_download_rate;
    public float rtp_upload_rate;
    public float rtp_download_rate;
    public float other_upload_rate;
    public float other_download_rate;
    public float bad_download_rate;
    public int outgoing_sent;
    /**
     * jitter_ms is an int while incoming_average_jitter is a float; they are set from separate
     * arguments.
     */
    public int jitter_ms;
    public float cur_packet_loss_fraction;
    public float rtt;
    public float remote_cur_packet_loss_fraction;

    /**
     * Only did is set here; every other field stays 0 until AmsipRtpStatsSet runs.
     */
    AmsipRtpStats(int did) {
        this.did = did;
    }

    /**
     * Parameter order differs from field order: upload_rate precedes download_rate, and
     * outgoing_sent comes before incoming_average_jitter, so callers must pass arguments in this
     * method's order, not the declaration order.
     */
    int AmsipRtpStatsSet(float upload_rate, float download_rate, int incoming_received, int incoming_expected, int incoming_packetloss, int incoming_outoftime, int incoming_notplayed, int incoming_discarded, int outgoing_sent, float incoming_average_jitter, float rtcp_upload_rate, float rtcp_download_rate, float rtp_upload_rate, float rtp_download_rate, float other_upload_rate, float other_download_rate, float bad_download_rate, int jitter_ms, float cur_packet_loss_fraction, float rtt, float remote_cur_packet_loss_fraction) {
        this.upload_rate = upload_rate;
        this.download_rate = download_rate;
        this.incoming_received = incoming_received;
        this.incoming_expected = incoming_expected;
        this.incoming_packetloss = incoming_packetloss;
        this.incoming_outoftime = incoming_outoftime;
        this.incoming_notplayed = incoming_notplayed;
        this.incoming_discarded = incoming_discarded;
        this.outgoing_sent = outgoing_sent;
        this.incoming_average_jitter = incoming_average_jitter;
        this.rtcp_upload_rate = rtcp_upload_rate;
        this.rtcp_download_rate = rtcp_download_rate;
        this.rtp_upload_rate = rtp_upload_rate;
        this.rtp_download_rate = rtp_download_rate;
        this.other_upload_rate = other_upload_rate;
        this.other_download_rate = other_download_rate;
        this.bad_download_rate = bad_download_rate;
        this.jitter_ms = jitter_ms;
        this.cur_packet_loss_fraction = cur_packet_loss_fraction;
        this.rtt = rtt;
        this.remote_cur_packet_loss_fraction = remote_cur_packet_loss_fraction;
        // Always returns 0, so the result carries no status.
        return 0;
    }
}
