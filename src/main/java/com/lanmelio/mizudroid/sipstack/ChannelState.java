package com.lanmelio.mizudroid.sipstack;

/**
 * State of a channel: waiting to read, holding queued output, or closed.
 */
enum ChannelState
{
    READING,  //client is waiting for data from the server
    WRITING, // there is data in nio_out queue waiting for sending
    CLOSED
};
