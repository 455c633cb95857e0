/*
 * Handles list, create, update and delete under /items by building fastjson objects and returning
 * their serialized text, echoing request data back so tests can see what arrived.
 */
package com.ralvalor.framework.tests;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller the example test calls: each verb answers with JSON text.
 */
@RestController
@RequestMapping(value = "/items", produces = "application/json")
public class ItemController {

    @GetMapping
    public String list(@RequestParam(defaultValue = "2") int count) {
        JSONArray items = new JSONArray();
        for (int i = 1; i <= count; i++) {
            items.add(new JSONObject().fluentPut("id", i));
        }
        return items.toJSONString();
    }

    @PostMapping
    public String create(@RequestBody String body, @RequestHeader("X-User") String user) {
        // The X-User header is required; its value is added to the parsed body as createdBy,
        // replacing any createdBy that was sent.
        return JSONObject.parseObject(body).fluentPut("createdBy", user).toJSONString();
    }

    @PutMapping("/{id}")
    public String update(@PathVariable int id, @RequestBody String body) {
        // The path id overwrites any id in the body: {"id":1,"name":"ink"} sent to /items/7 comes
        // back with id 7.
        return JSONObject.parseObject(body).fluentPut("id", id).toJSONString();
    }

    @DeleteMapping("/{id}")
    public String delete(@PathVariable int id) {
        return new JSONObject().fluentPut("deleted", id).toJSONString();
    }
}
