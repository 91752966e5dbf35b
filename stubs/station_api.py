#!/usr/bin/env python3
"""Stand-in for the radio station's web API (not the real service), on localhost:8765.

It plays the playlist file's "Artist - Title" lines in turn on its own clock, TRACK_SECONDS each:
  GET /NowPlaying      {"current_track": {"title", "artwork_url", "artwork_url_large"}}
  GET /History         {"tracks": [{"title", "artwork_url"}, ...]}, those played before, newest first
  GET /logo.png, /artwork/<n>.png, /artwork/<n>_large.png   the images those URLs name
  GET /clock?advance=<seconds>   moves its clock on, so that tracks pass without waiting
Usage: python3 stubs/station_api.py [playlist file, default stubs/playlist.txt]
"""
import http.server
import json
import os
import sys
import time
import urllib.parse

PORT = 8765
BASE = "http://localhost:%d" % PORT
HERE = os.path.dirname(os.path.abspath(__file__))
TRACK_SECONDS = 180
HISTORY_LENGTH = 10


class Station:
    def __init__(self, playlist):
        with open(playlist, encoding="utf-8") as f:
            self.tracks = [line.rstrip("\n") for line in f if line.strip("\n")]
        self.started = time.time()

    def played(self):
        """How many tracks have ended since the start."""
        return int((time.time() - self.started) // TRACK_SECONDS)

    def track(self, n):
        return {"title": self.tracks[n % len(self.tracks)],
                "artwork_url": "%s/artwork/%d.png" % (BASE, n),
                "artwork_url_large": "%s/artwork/%d_large.png" % (BASE, n)}

    def answer(self, path, query):
        if path == "/NowPlaying":
            return {"current_track": self.track(self.played())}
        if path == "/History":
            now = self.played()
            return {"tracks": [self.track(n) for n in range(now - 1, max(now - 1 - HISTORY_LENGTH, -1), -1)]}
        if path == "/clock":
            self.started -= float(query["advance"][0])
            return {"played": self.played()}
        return None


def image_file(path):
    if path == "/logo.png":
        return "logo.png"
    if path.startswith("/artwork/") and path.endswith(".png"):
        return "artwork_large.png" if path.endswith("_large.png") else "artwork.png"
    return None


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        data = station.answer(url.path, urllib.parse.parse_qs(url.query))
        if data is not None:
            body, kind = json.dumps(data).encode(), "application/json"
        elif image_file(url.path):
            with open(os.path.join(HERE, image_file(url.path)), "rb") as f:
                body, kind = f.read(), "image/png"
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    station = Station(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "playlist.txt"))
    server = http.server.ThreadingHTTPServer(("localhost", PORT), Handler)
    print("station API stand-in on " + BASE, flush=True)
    server.serve_forever()
