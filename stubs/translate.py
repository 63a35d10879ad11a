#!/usr/bin/env python3
# Stands in for the translation service (translateUrl): hands q to Debian's apertium (Spanish to
# Italian for target=it, Italian to Spanish for target=es) and answers in the JSON TranslateThread reads.
import json, subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, quote
from reply import reply

MODES = {"it": "spa-ita", "es": "ita-spa"}


class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		url = urlsplit(self.path)
		query = parse_qs(url.query)
		target = query.get("target", [""])[0]
		if url.path == "/translate" and target in MODES:
			out = subprocess.run(["apertium", "-u", MODES[target]], input=query.get("q", [""])[0], capture_output=True, text=True, encoding="utf-8")
			code, answer = 200, {"data": {"translations": [{"translatedText": out.stdout.strip()}]}}
		else:
			code, answer = 400, {"error": {"code": 400, "message": "target language not supported: " + target}}
		# TranslateThread reads the body as ISO-8859-1 and URL-decodes it as UTF-8: send the JSON
		# URL-encoded as UTF-8, keeping JSON punctuation readable
		body = quote(json.dumps(answer, ensure_ascii=False, separators=(",", ":")), safe='{}[]":,').encode("ascii")
		reply(self, code, "application/json; charset=ISO-8859-1", body)


if __name__ == "__main__":
	ThreadingHTTPServer(("127.0.0.1", 8084), Handler).serve_forever()
