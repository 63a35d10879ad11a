# The stand-ins' one way of answering an HTTP request: status, content type and body.


def reply(handler, code, content_type, body):
	handler.send_response(code)
	handler.send_header("Content-Type", content_type)
	handler.send_header("Content-Length", str(len(body)))
	handler.end_headers()
	handler.wfile.write(body)
