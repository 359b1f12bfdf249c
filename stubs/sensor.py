#!/usr/bin/env python3
"""Stand-in for the force/torque sensor: answers RDT requests (shared/CONVENTIONS.md) on UDP
127.0.0.1:49152. Its load is six numbers (N, Nm) on the command line, e.g.
python3 stubs/sensor.py 10 -5 2 0.5 0 -0.25"""
import socket
import struct
import sys
import threading
import time

load = [float(value) for value in sys.argv[1:7]]
bias = [0.0] * 6
sequence = 0
target = None
sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.bind(("127.0.0.1", 49152))


def send_record(requester):
    global sequence
    sequence += 1
    counts = [round((value - offset) * 1000000) for value, offset in zip(load, bias)]
    sock.sendto(struct.pack(">3I6i", sequence, sequence, 0, *counts), requester)


def stream():
    while True:
        if target:
            send_record(target)
        time.sleep(0.001)


threading.Thread(target=stream, daemon=True).start()
while True:
    request, requester = sock.recvfrom(8)
    header, command, count = struct.unpack(">HHI", request)
    if command == 0x0002 and count == 0:
        target = requester
    elif command == 0x0002:
        for _ in range(count):
            send_record(requester)
    elif command == 0x0000:
        target = None
    elif command == 0x0042:
        bias = list(load)
