#!/usr/bin/env python3
"""Stand-in for the bar's back office (the real one can't be had here), so that the app can be run and tried.

Usage: python3 stubs/backoffice.py PORT [SEED]
  Listens on 127.0.0.1:PORT. SEED defaults to seed.json beside this file; if it can't be read
  the office starts empty and ?testConfigCon=1 reports {"error": true}.
State: the seed plus what the app sends, kept in memory for the life of the process.
Calls (any /barNN/ path): GET ?testConnection=1 ?testConfigCon=1 ?getPeriod=1 ?getWaiters=1
  ?getProducts=1; POST form-urlencoded <key>=<data>&function=<name> with name one of
  loginWaiter confirmedOrders addOrder checkin getConsumacao getPedidos getEvent getDataCheckin
  addCheckin. GET /logobar.png gives a plain placeholder image.
Standard library only.
"""
import json
import os
import re
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.Lock()
S = {}  # the office's state


def load(path):
    try:
        with open(path, encoding="utf-8") as f:
            seed = json.load(f)
        ok = True
    except (OSError, ValueError):
        seed, ok = {}, False
    S.update(seed_ok=ok, seed=seed, orders={}, checkins=[],
             next_venda=seed.get("proximo_id_venda", 1), next_item=seed.get("proximo_id_item", 1),
             prods={p["PRD_CODIGO"]: p for p in seed.get("prods", [])},
             flavors={f["SBR_CODIGO"]: f for f in seed.get("sabores", [])},
             ouis={i["OUI_CODIGO"]: i for g in seed.get("outros", []) for i in g["itens"]},
             tables={m["MESA"]: m["SITUACAO"] for m in seed.get("mesas", [])},
             cards=set(seed.get("comandas", [])))
    for c in seed.get("checkins", []):
        S["checkins"].append(dict(c, at=time.time()))
    for o in seed.get("pedidos", []):
        store_order(o)


def to_int(v):
    try:
        return int(str(v).strip())
    except ValueError:
        return None


def store_order(order):
    """Keeps an order as the app sends it: items are [item, flavors, others(optional)]."""
    vid = S["next_venda"]
    S["next_venda"] += 1
    items = []
    for entry in order.get("items", []):
        it = entry[0]
        items.append({"id": S["next_item"], "prod": to_int(it.get("prodId")),
                      "qtd": float(it.get("quantity", 0)), "card": to_int(it.get("card")),
                      "notes": it.get("notes", ""), "vunit": it.get("vunit"),
                      "local_imp": it.get("local_imp"),
                      "flavors": entry[1] if len(entry) > 1 else [],
                      "others": entry[2] if len(entry) > 2 else []})
        S["next_item"] += 1
    S["orders"][vid] = {"id": vid, "table": to_int(order.get("table", 0)) or 0,
                        "waiter": order.get("waiter"), "confirmed": to_int(order.get("confirmed", 0)),
                        "obs": order.get("obs"), "at": time.time(), "items": items}
    return vid


def checked_in(card):
    return any(to_int(c["card"]) == card for c in S["checkins"])


def item_price(it):
    if it["vunit"] is not None:
        return float(it["vunit"])
    return float(S["prods"].get(it["prod"], {}).get("PRD_PRECOVENDA") or 0)


def hhmm(t):
    return time.strftime("%H:%M", time.localtime(t))


def items_of(number):
    """(order, item) pairs of a card or table number, oldest first."""
    n = to_int(number)
    return [(o, it) for o in S["orders"].values() for it in o["items"]
            if n is not None and (it["card"] == n or (n != 0 and o["table"] == n))]


def extras_of(pairs):
    adic, outros = [], []
    for _, it in pairs:
        for fl in it["flavors"]:
            f = S["flavors"].get(to_int(fl.get("flavorID")), {})
            adic.append({"ID_ITEM": it["id"], "SBRDESC": f.get("SBR_DESC", ""),
                         "PRECOSABOR": float(f.get("SBR_VADIC") or 0)})
        for ot in it["others"]:
            i = S["ouis"].get(to_int(ot.get("ouiId")), {})
            outros.append({"ID_ITEM": it["id"], "OUI_DESCRICAO": i.get("OUI_DESCRICAO", ""),
                           "OUI_VALOR": float(i.get("OUI_VALOR") or 0)})
    return adic, outros


def product_name(it):
    return S["prods"].get(it["prod"], {}).get("PRD_NOME", "")


# ---- GET calls ----

def get_period(_):
    return [{"PER_CODIGO": p["PER_CODIGO"]} for p in S["seed"].get("periodos", [])
            if p.get("PER_SITUACAO") == "A"][:1]


def get_waiters(_):
    return {"garcons": S["seed"].get("garcons", []), "parametros": S["seed"].get("parametros", [])}


def get_products(_):
    seed = S["seed"]
    outros = [dict({k: v for k, v in g.items() if k not in ("produtos", "itens")},
                   PRD_CODIGO=p, **i)
              for g in seed.get("outros", []) for p in g["produtos"] for i in g["itens"]]
    return {"prods": [{k: v for k, v in p.items() if k != "PRD_DISPONIVEL"} for p in S["prods"].values()],
            "sabores": list(S["flavors"].values()), "horarios": seed.get("horarios", []),
            "prod_sabor": seed.get("prod_sabor", []), "outros": outros,
            "garcons": seed.get("garcons", []), "clienteComanda": seed.get("clienteComanda", []),
            "parametros": seed.get("parametros", []), "ddd": seed.get("ddd", ""),
            "local_producao": seed.get("local_producao", [])}


GETS = {"testConnection": lambda _: True,
        "testConfigCon": lambda _: {"error": not S["seed_ok"]},
        "getPeriod": get_period, "getWaiters": get_waiters, "getProducts": get_products}


# ---- POST calls: function -> (key, handler) ----

def login_waiter(data):
    d = json.loads(data)
    w = [g for g in S["seed"].get("garcons", []) if g["FRN_CODIGO"] == to_int(d.get("frn_codigo"))]
    return {"logged": bool(w) and w[0]["FRN_SENHAUMOVME"] == str(d.get("senha"))}


def confirmed_orders(data):
    ids = [to_int(x) for x in data.split(",")]
    return [{"ID_VENDA": str(i)} for i in ids if i in S["orders"]]


def add_order(data):
    order = json.loads(data)
    table = to_int(order.get("table", 0))
    if S["tables"].get(table) == "B":
        return {"status_code": 408, "message": "A mesa %d está bloqueada no caixa." % table}
    missing = []
    for entry in order.get("items", []):
        code = to_int(entry[0].get("prodId"))
        if S["prods"].get(code, {}).get("PRD_DISPONIVEL", "S") != "S" and code not in missing:
            missing.append(code)
    if missing:
        return {"status_code": 405, "ids_produtos": [{"PRD_CODIGO": c} for c in missing]}
    return {"status_code": 201, "id_venda": store_order(order)}


def checkin(data):
    card = to_int(json.loads(data).get("card"))
    if card in S["cards"]:
        if checked_in(card):
            return {"error": False}
        return {"error": True, "code": 400, "message": "Comanda %d sem check-in." % card}
    if card in S["tables"]:
        if S["tables"][card] in ("A", "B"):
            return {"error": False}
        return {"error": True, "code": 400, "message": "Mesa %d não está aberta." % card}
    return {"error": True, "code": 404, "message": "Comanda/mesa %s não cadastrada." % card}


def get_consumacao(data):
    pairs = items_of(data)
    adic, outros = extras_of(pairs)
    return {"itens": [{"ID_ITEM": it["id"], "PRODUTO": product_name(it), "QTD": it["qtd"],
                       "PRECO": item_price(it), "MESA": o["table"], "DTHR_INC": hhmm(o["at"])}
                      for o, it in pairs],
            "adicionais": adic, "outros": outros}


def get_pedidos(data):
    pairs = items_of(data)
    adic, outros = extras_of(pairs)
    now, orders = time.time(), {}
    for o, _ in pairs:
        orders.setdefault(o["id"], o)
    # An order with nothing to confirm or prepare (confirmed 2) is handed over when received.
    return {"pedidos": [{"ID_VENDA": o["id"], "MINUTOS_DECORRIDOS": int((now - o["at"]) // 60),
                         "HORA_ENTREGA": hhmm(o["at"]) if o["confirmed"] == 2 else None}
                        for o in orders.values()],
            "itens": [{"ID_VENDA": o["id"], "ID_ITEM": it["id"], "PRODUTO": product_name(it),
                       "QTD": it["qtd"], "PRECO": item_price(it)} for o, it in pairs],
            "adicionais": adic, "outros": outros}


def get_event(data):
    g = (json.loads(data).get("gender") or "").upper()
    out = {}
    for key, flag in (("eventos", "PRD_EVENTO_"), ("consumacao", "PRD_CONSUMACAO_"),
                      ("ingresso", "PRD_INGRESSO_")):
        out[key] = []
        for e in S["seed"].get(key, []):
            p = S["prods"].get(e["PRD_CODIGO"])
            if p and (not g or e.get(flag + g) == "S"):
                out[key].append(dict(e, PRD_NOME=p["PRD_NOME"], PRD_PRECOVENDA=p["PRD_PRECOVENDA"]))
    return out


def digits(s):
    return re.sub(r"\D", "", str(s or ""))


def get_data_checkin(data):
    d = json.loads(data)
    phone = digits(d.get("ddd")) + digits(d.get("telefone"))
    return [{"CHK_CLIENTE": c.get("client", ""), "CHK_DOCUMENTO": c.get("identify", ""),
             "CHK_EMAIL": c.get("email", ""), "CHK_SEXO": c.get("gender", "")}
            for c in reversed(S["checkins"]) if phone and digits(c.get("phone")) == phone]


def add_checkin(data):
    d = json.loads(data)
    card = to_int(d.get("card"))
    if card not in S["cards"]:
        return {"status_code": "412"}
    if checked_in(card):
        return {"status_code": "410"}
    S["checkins"].append(dict({k: v for k, v in d.items() if k != "order"}, at=time.time()))
    if d.get("order"):
        store_order(d["order"])
    return {"status_code": "201"}


POSTS = {"loginWaiter": ("data", login_waiter), "confirmedOrders": ("orders", confirmed_orders),
         "addOrder": ("order", add_order), "checkin": ("data", checkin),
         "getConsumacao": ("card", get_consumacao), "getPedidos": ("card", get_pedidos),
         "getEvent": ("gender", get_event), "getDataCheckin": ("dataClient", get_data_checkin),
         "addCheckin": ("dataCheckin", add_checkin)}


def png(w=64, h=64, rgb=(200, 40, 40)):
    def chunk(tag, body):
        return struct.pack(">I", len(body)) + tag + body + struct.pack(">I", zlib.crc32(tag + body))
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


LOGO = png()


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/logobar.png":
            return self.reply(200, LOGO, "image/png")
        flags = [f for f in parse_qs(url.query, keep_blank_values=True) if f in GETS]
        if not re.fullmatch(r"/bar\d*/?", url.path) or not flags:
            return self.reply(404, {"error": True, "message": "not found"})
        with LOCK:
            answer = GETS[flags[0]](None)
        if answer is True:
            return self.reply(200, "true", "text/plain; charset=utf-8")
        self.reply(200, answer)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        call = POSTS.get(form.get("function"))
        if not re.fullmatch(r"/bar\d*/?", urlsplit(self.path).path) or not call or call[0] not in form:
            return self.reply(404, {"error": True, "message": "unknown call"})
        try:
            with LOCK:
                answer = call[1](form[call[0]])
        except (ValueError, AttributeError, TypeError, IndexError, KeyError) as e:
            return self.reply(400, {"error": True, "message": "bad data: %s" % e})
        self.reply(200, answer)


if __name__ == "__main__":
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    load(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("back office stand-in on 127.0.0.1:%s (seed %s)" % (sys.argv[1], "read" if S["seed_ok"] else "NOT read"), flush=True)
    server.serve_forever()
