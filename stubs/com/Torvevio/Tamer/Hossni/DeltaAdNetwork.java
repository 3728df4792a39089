package com.Torvevio.Tamer.Hossni;

/*
 * Stand-in for an ad network SDK that is not part of this build (see StubAdNetwork).
 */
final class DeltaAdNetwork extends StubAdNetwork {
}
