package com.Torvevio.Tamer.Hossni;

// The type of Audio68050's backgroundRequest field; nothing creates or reads a request.
final class BackgroundRequest {
}
