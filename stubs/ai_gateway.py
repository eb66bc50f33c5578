#!/usr/bin/env python3
"""Stand-in for the OpenAI-compatible AI gateway that the app's 我的 → AI 连接 points at.

No model runs here: replies are worked out from each request with plain rules.
  POST <base>/chat/completions     fill-in: reads the allowed fields from the system message
                                   ("字段只能是：a,b,c") and fills them from the user's text;
                                   web lookup: answers with the description's own lines.
  POST <base>/audio/transcriptions no speech recognition: {"text"} describes the uploaded file.
A request without a bearer key gets 401 {"error":{"message":…}}.

    python3 stubs/ai_gateway.py [port]      (listens on 127.0.0.1, port 8787 by default)
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATE = re.compile(r"\d{4}-\d{2}-\d{2}")
YUAN = re.compile(r"(\d+(?:\.\d+)?)\s*元")
PAIR = re.compile(r"(\w+)\s*[=＝]\s*([^\s,，;；。]+)")
EXPENSE_WORDS = [("train", "高铁|火车|动车"), ("flight", "机票|飞机|航班"), ("hotel", "酒店|住宿"),
                 ("car", "打车|车费|自驾"), ("meal", "餐|饭")]
EXPENSE = [(kind, re.compile(r"(?:%s)\D{0,4}?(\d+(?:\.\d+)?)" % words)) for kind, words in EXPENSE_WORDS]


def text_of(content):
    """A message's text: a plain string, or the text parts of a content array."""
    if isinstance(content, str):
        return content
    return "\n".join(p.get("text", "") for p in content or [] if isinstance(p, dict) and p.get("type") == "text")


def fill(system, text):
    """The JSON object the app's parseRequest reads, from the fields the system message allows."""
    fields = system.split("字段只能是：", 1)[1].split("。", 1)[0].split(",")
    date_field = next((f for f in fields if f == "date" or f.endswith("Date")), None)
    money_field = next((f for f in fields if f == "price" or f.endswith("Cost")), None)
    suggestions, out = {}, {}
    dates, prices = DATE.findall(text), YUAN.findall(text)
    if date_field and dates:
        suggestions[date_field] = dates[0]
    if money_field and prices:
        suggestions[money_field] = prices[0]
    for key, value in PAIR.findall(text):
        if key in fields:
            suggestions[key] = value
        elif key in ("confidence", "note"):
            out[key] = value
    out["suggestions"] = suggestions
    if '"expenses"' in system:  # the show scene
        expenses = [{"type": kind, "amount": m.group(1)} for kind, rx in EXPENSE for m in rx.finditer(text)]
        if expenses:
            out["expenses"] = expenses
        pairs = re.findall(r"(\d{4}-\d{2}-\d{2})\D{0,12}?(\d+(?:\.\d+)?)\s*元", text)
        if len(pairs) > 1:
            out["occurrences"] = [{"date": d, "ticketCost": c} for d, c in pairs]
    return out


def transcribe(content_type, body):
    """Reads the multipart upload's model and file; the reply text names what was received."""
    boundary = content_type.split("boundary=", 1)[-1].encode()
    model, name, size = "", "audio", 0
    for part in body.split(b"--" + boundary):
        head, _, data = part.partition(b"\r\n\r\n")
        data = data[:-2] if data.endswith(b"\r\n") else data
        if b'name="model"' in head:
            model = data.decode("utf-8", "replace").strip()
        elif b'name="file"' in head:
            found = re.search(rb'filename="([^"]*)"', head)
            name, size = (found.group(1).decode("utf-8", "replace") if found else name), len(data)
    return "录音 %s，%d 字节%s" % (name, size, "（%s）" % model if model else "")


class Gateway(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        key = (self.headers.get("Authorization") or "").removeprefix("Bearer").strip()
        if not key:
            return self.reply(401, {"error": {"message": "缺少 API Key"}})
        if self.path.endswith("/audio/transcriptions"):
            return self.reply(200, {"text": transcribe(self.headers.get("Content-Type", ""), body)})
        if not self.path.endswith("/chat/completions"):
            return self.reply(404, {"error": {"message": "没有这个接口：" + self.path}})
        try:
            messages = json.loads(body)["messages"]
            system = text_of(messages[0]["content"])
            text = text_of(messages[-1]["content"])
        except (ValueError, KeyError, IndexError, TypeError):
            return self.reply(400, {"error": {"message": "请求不是合法的对话 JSON"}})
        if "字段只能是：" in system:
            content = json.dumps(fill(system, text), ensure_ascii=False)
        else:
            content = "\n".join(line.strip() for line in text.splitlines() if line.strip())
        self.reply(200, {"object": "chat.completion",
                         "choices": [{"index": 0, "message": {"role": "assistant", "content": content},
                                      "finish_reason": "stop"}]})

    def reply(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print("AI gateway stand-in: http://127.0.0.1:%d/v1" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Gateway).serve_forever()
