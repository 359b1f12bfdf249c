#!/usr/bin/env python3
"""Stand-in for the robot controller's RTDE interface (shared/CONVENTIONS.md) on TCP
127.0.0.1:30004: takes the input external_force_torque only and prints the newest wrench it
received once a second while data comes."""
import socketserver
import struct
import time

INPUT = "external_force_torque"


class Session(socketserver.StreamRequestHandler):
    def handle(self):
        printed = 0
        while True:
            header = self.rfile.read(3)
            if len(header) < 3:
                return
            size, kind = struct.unpack(">HB", header)
            payload = self.rfile.read(size - 3)
            if kind == ord("I"):
                types = ["VECTOR6D" if name == INPUT else "NOT_FOUND" for name in payload.decode().split(",")]
                answer = bytes([0 if "NOT_FOUND" in types else 1]) + ",".join(types).encode()
            elif kind == ord("U"):
                if time.time() - printed >= 1:
                    printed = time.time()
                    print(list(struct.unpack(">6d", payload[1:49])), flush=True)
                continue
            else:
                answer = b"\1"
            self.wfile.write(struct.pack(">HB", len(answer) + 3, kind) + answer)


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer(("127.0.0.1", 30004), Session).serve_forever()
