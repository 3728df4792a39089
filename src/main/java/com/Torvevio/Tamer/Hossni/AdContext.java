package com.Torvevio.Tamer.Hossni;

// What a network is given when it loads an ad; the chain passes it through unread.
interface AdContext {
}
