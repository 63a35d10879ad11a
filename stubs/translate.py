#!/usr/bin/env python3
# Stands in for the translation service (translateUrl): hands q to Debian's apertium (Spanish to
# Italian for target=it, Italian to Spanish for target=es) and answers in the JSON TranslateThread reads.
import json, subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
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
		# the JSON in UTF-8, as the translation service answers it
		body = json.dumps(answer, ensure_ascii=False).encode("utf-8")
		reply(self, code, "application/json; charset=UTF-8", body)


if __name__ == "__main__":
	ThreadingHTTPServer(("127.0.0.1", 8084), Handler).serve_forever()
