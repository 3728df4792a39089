package com.Torvevio.Tamer.Hossni;

/**
 * The owner type StreamInfo names. Nothing else refers to either.
 */
final class StreamInfoSource
{
}
