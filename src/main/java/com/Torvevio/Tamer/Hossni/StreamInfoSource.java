package com.Torvevio.Tamer.Hossni;

/**
 * The owner type StreamInfo names. Nothing else refers to either; written empty only so StreamInfo compiles.
 */
final class StreamInfoSource
{
}
