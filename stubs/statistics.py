#!/usr/bin/env python3
# Stands in for the statistics server (statisticsUrl): /AddConversazione stores a conversation,
# /GetStats counts the stored conversations and the transcriptions the decoder stand-in recorded.
import json, os, sqlite3
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs
from reply import reply

DB = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "target", "servers", "stats.db")


class Handler(BaseHTTPRequestHandler):
	def do_POST(self):
		form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("ascii"), encoding=self.headers.get_content_charset("iso-8859-1"))
		field = lambda name: form.get(name, [""])[0]
		answer = {"status": False}
		with sqlite3.connect(DB) as db:
			db.execute("CREATE TABLE IF NOT EXISTS conversations (user_a TEXT, user_b TEXT, duration INTEGER)")
			db.execute("CREATE TABLE IF NOT EXISTS transcriptions (seconds REAL, words INTEGER)")
			if self.path == "/AddConversazione" and field("duration").isdigit():
				# duration is the conversation's length in milliseconds (Cronometro)
				db.execute("INSERT INTO conversations VALUES (?, ?, ?)", (field("user_a"), field("user_b"), int(field("duration"))))
				answer = {"status": True}
			elif self.path == "/GetStats":
				conversations, conv_ms = db.execute("SELECT COUNT(*), COALESCE(SUM(duration), 0) FROM conversations").fetchone()
				transcriptions, trans_secs, words = db.execute("SELECT COUNT(*), COALESCE(SUM(seconds), 0), COALESCE(SUM(words), 0) FROM transcriptions").fetchone()
				answer = {"status": True, "data": {
					"num_conversazioni": conversations,
					"sec_conversazioni": conv_ms // 1000,
					"sec_conversazioni_media": conv_ms // 1000 // conversations if conversations else 0,
					"num_parole": words,
					"num_parole_media": words // transcriptions if transcriptions else 0,
					"num_trascrizioni": transcriptions,
					"sec_trascrizioni": round(trans_secs),
					"sec_trascrizioni_media": round(trans_secs / transcriptions) if transcriptions else 0}}
		print("%s %s -> %s" % (self.path, form, answer), flush=True)
		body = json.dumps(answer).encode("utf-8")
		reply(self, 200, "application/json; charset=UTF-8", body)


if __name__ == "__main__":
	os.makedirs(os.path.dirname(DB), exist_ok=True)
	ThreadingHTTPServer(("127.0.0.1", 8085), Handler).serve_forever()
