#!/usr/bin/env python3
# Stands in for the speech decoder (decoderUrl): takes SendThread's multipart upload and answers
# "<milliseconds>\n<xml>" with at most nbests utterances read from a file given at its start.
import argparse, gzip, os, sqlite3, struct, time
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape
from reply import reply

STUBS = os.path.dirname(os.path.abspath(__file__))
DB = os.path.join(STUBS, "..", "target", "servers", "stats.db")
LANGUAGES = ("it-IT", "de-DE", "pt-BR", "pt-PT")
AMR_FRAME = (12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0)


def read_parts(handler):
	data = handler.rfile.read(int(handler.headers["Content-Length"]))
	msg = BytesParser().parsebytes(b"Content-Type: " + handler.headers["Content-Type"].encode() + b"\r\n\r\n" + data)
	return {p.get_param("name", header="content-disposition"): p.get_payload(decode=True) for p in msg.get_payload()}


def seconds(audio, wav):
	if wav:
		# bytes after the 44-byte header divided by the header's byte rate
		return (len(audio) - 44) / struct.unpack_from("<I", audio, 28)[0] if len(audio) > 44 else 0
	# AMR-NB: "#!AMR\n", then frames of 20 ms, each a table-of-contents byte and its payload
	pos, frames = 6, 0
	while pos < len(audio):
		pos += 1 + AMR_FRAME[(audio[pos] >> 3) & 0x0F]
		frames += 1
	return frames * 0.02


class Handler(BaseHTTPRequestHandler):
	def do_POST(self):
		start = time.time()
		parts = read_parts(self)
		text = lambda name: parts.get(name, b"").decode("utf-8")
		language = text("language")
		if self.path != "/decoder" or language not in LANGUAGES:
			self.answer(400, "0\n<error>language not supported: %s</error>" % escape(language))
			return
		audio = parts.get("myFile", b"")
		if text("gzip") == "true":
			audio = gzip.decompress(audio)
		found = UTTERANCES[:max(1, int(text("nbests") or "1"))]
		secs = seconds(audio, text("uncompressed") == "true")
		with sqlite3.connect(DB) as db:
			db.execute("CREATE TABLE IF NOT EXISTS transcriptions (seconds REAL, words INTEGER)")
			db.execute("INSERT INTO transcriptions VALUES (?, ?)", (secs, len(found[0].split())))
		print("transcription: %s, %.2f s, %d bytes: %s" % (language, secs, len(audio), found), flush=True)
		xml = "".join("<utterance>%s</utterance>" % escape(u) for u in found)
		self.answer(200, "%d\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>%s</results>\n" % ((time.time() - start) * 1000, xml))

	def answer(self, code, text):
		body = text.encode("utf-8")
		reply(self, code, "text/plain; charset=UTF-8", body)


if __name__ == "__main__":
	parser = argparse.ArgumentParser()
	parser.add_argument("--utterances", default=os.path.join(STUBS, "utterances.txt"))
	with open(parser.parse_args().utterances, encoding="utf-8") as f:
		UTTERANCES = [line.strip() for line in f if line.strip()]
	os.makedirs(os.path.dirname(DB), exist_ok=True)
	ThreadingHTTPServer(("127.0.0.1", 8082), Handler).serve_forever()
